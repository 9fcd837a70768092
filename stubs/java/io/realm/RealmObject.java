/* Part of the Realm replacement (see Realm): the base of stored classes. */
package io.realm;

public abstract class RealmObject {
}
