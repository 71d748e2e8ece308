/*
 * Holds three string lists of permissions, each empty unless supplied.
 */
package ir.lannetor.barberowner.data

data class BootstrapPermissions(
    val responsibilities: List<String> = emptyList(),
    val capabilities: List<String> = emptyList(),
    val assistant: List<String> = emptyList(),
)
