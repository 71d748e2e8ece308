/*
 * Both availability flags default to false, and reason stays null unless it is given.
 */
package ir.lannetor.barberowner.data

data class AssistantAvailability(
    val enabled: Boolean = false,
    val available: Boolean = false,
    val reason: String? = null,
)
