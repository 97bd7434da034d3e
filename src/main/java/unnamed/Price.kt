package unnamed

/**
 * A premium product's price as the store gives it: the product id, the price already formatted for
 * the user's locale, and the store's own details object (null for the built-in default offer).
 */
open class Price(private val sku: String, private val price: String, private val details: Any?) {
    fun getSku(): String = sku

    fun getPrice(): String = price

    fun getDetails(): Any? = details

    /** The amount in millionths of the currency unit; -1 where the store gave none. */
    open fun getPriceMicros(): Long = -1L

    /** The price as shown to the user, e.g. "$4.99". */
    fun formatted(): String = price

    /** The amount compared between offers (micro-units). */
    fun amount(): Long = getPriceMicros()

    override fun toString(): String = "$sku $price"
}
