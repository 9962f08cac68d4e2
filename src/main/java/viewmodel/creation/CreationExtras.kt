/*
 * Holds typed extras by Key; MutableCreationExtras copies another instance's entries through the
 * shared map.
 */
package viewmodel.creation

abstract class CreationExtras internal constructor() {

    val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    interface Key<T>

    abstract operator fun <T> get(key: Key<T>): T?

    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }
}
