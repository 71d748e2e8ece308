/*
 * Session data where only accessToken is required; every other field defaults to null, or to empty
 * for capabilities.
 */
package ir.lannetor.barberowner.data

data class MobileSession(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresInSeconds: Long? = null,
    val user: OwnerUser? = null,
    val shop: ShopSummary? = null,
    val capabilities: List<String> = emptyList(),
    val ownerName: String? = null,
    val shopName: String? = null
)
