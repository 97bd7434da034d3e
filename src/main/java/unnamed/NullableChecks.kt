/*
 * A null test exposed to Java as a static method through @JvmStatic.
 */
package unnamed

object NullableChecks {
    @JvmStatic
    fun isNull(value: Any?): Boolean = value == null
}
