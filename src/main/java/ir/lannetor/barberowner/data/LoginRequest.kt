/*
 * Carries login email and password; deviceName defaults to "android-owner" but may be null.
 */
package ir.lannetor.barberowner.data

data class LoginRequest(
    val email: String,
    val password: String,
    val deviceName: String? = "android-owner",
)
