/*
 * Holds the reply text and message list for a conversation; pendingConfirmation is null unless one
 * is returned.
 */
package ir.lannetor.barberowner.data

data class AssistantResponse(
    val conversationId: String = "",
    val reply: String = "",
    val messages: List<AssistantMessage> = emptyList(),
    val pendingConfirmation: PendingConfirmation? = null,
)
