package ir.lannetor.barberowner.data

/**
 * The service of a past visit; id may be absent for a service that no longer exists.
 */
data class ServiceHistory(
    val id: String? = null,
    val name: String = "",
)
