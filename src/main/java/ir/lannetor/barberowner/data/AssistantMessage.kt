/*
 * Pairs a role with message content; both default to empty text.
 */
package ir.lannetor.barberowner.data

data class AssistantMessage(
    val role: String = "",
    val content: String = "",
)
