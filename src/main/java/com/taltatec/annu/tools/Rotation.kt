/*
 * Holds an immutable pair of an angle in degrees and an integer action code.
 */
package com.taltatec.annu.tools

class Rotation(val degrees: Int, val action: Int)
