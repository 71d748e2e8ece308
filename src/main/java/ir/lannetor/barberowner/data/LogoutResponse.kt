/*
 * Holds a logout result whose revoked flag is true unless given otherwise.
 */
package ir.lannetor.barberowner.data

data class LogoutResponse(
    val revoked: Boolean = true,
)
