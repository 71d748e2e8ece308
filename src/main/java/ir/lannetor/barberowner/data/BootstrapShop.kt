/*
 * Holds a shop's profile, hours and timezone as plain strings.
 */
package ir.lannetor.barberowner.data

/**
 * Optional details default to null; audience defaults to BOTH, staffingModel to TEAM.
 */
data class BootstrapShop(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val description: String? = null,
    val audience: String = "BOTH",
    val address: String? = null,
    val phone: String? = null,
    val logoUrl: String? = null,
    val openingTime: String = "",
    val closingTime: String = "",
    val timezone: String = "",
    val staffingModel: String = "TEAM",
)
