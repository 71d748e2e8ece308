/*
 * Holds a logout request whose refreshToken is optional and null by default.
 */
package ir.lannetor.barberowner.data

data class LogoutRequest(
    val refreshToken: String? = null,
)
