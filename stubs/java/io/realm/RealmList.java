/* Part of the Realm replacement (see Realm): a list field of a stored class. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
