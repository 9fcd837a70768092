package com.ma.track.tools

/**
 * Declares an empty class with no members or behaviour.
 */
class GenerateVulkanDeposit {

}
