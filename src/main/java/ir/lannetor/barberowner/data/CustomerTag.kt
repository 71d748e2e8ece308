/*
 * Holds a tag's id and name, plus an optional color string.
 */
package ir.lannetor.barberowner.data

data class CustomerTag(
    val id: String = "",
    val name: String = "",
    val color: String? = null,
)
