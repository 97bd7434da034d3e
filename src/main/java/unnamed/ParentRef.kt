package unnamed

/** A slot a background folder load fills with the folder's parent, read once the load is done. */
class ParentRef<T> {
    var value: T? = null
}
