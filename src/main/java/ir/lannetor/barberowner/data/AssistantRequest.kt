/*
 * Only conversationId and message must be given; context defaults to "owner".
 */
package ir.lannetor.barberowner.data

data class AssistantRequest(
    val conversationId: String,
    val message: String,
    val context: String = "owner",
)
