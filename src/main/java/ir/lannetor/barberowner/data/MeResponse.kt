/*
 * Groups the owner's user, shop summary and capability strings, each default-constructed or empty
 * by default.
 */
package ir.lannetor.barberowner.data

data class MeResponse(
    val user: OwnerUser = OwnerUser(),
    val shop: ShopSummary = ShopSummary(),
    val capabilities: List<String> = emptyList(),
)
