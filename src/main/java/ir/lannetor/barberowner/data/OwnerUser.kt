/*
 * Owner identity fields, each defaulting to an empty string.
 */
package ir.lannetor.barberowner.data

data class OwnerUser(val id: String = "", val name: String = "", val email: String = "", val role: String = "")
