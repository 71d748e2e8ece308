/*
 * Carries one refresh token, which has no default and so must always be supplied.
 */
package ir.lannetor.barberowner.data

data class RefreshRequest(val refreshToken: String)
