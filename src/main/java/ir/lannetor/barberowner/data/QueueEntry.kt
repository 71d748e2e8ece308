/*
 * Describes one queue entry with its position, estimated wait, check-in time and optional
 * customer, service and barber references.
 */
package ir.lannetor.barberowner.data

data class QueueEntry(
    val id: String = "",
    val displayName: String = "",
    val customer: CustomerRef? = null,
    val service: ServiceRef? = null,
    val barber: BarberRef? = null,
    val status: String = "",
    val position: Int = 0,
    val estimatedWaitMinutes: Int = 0,
    val checkedInAt: MobileDateTime? = null,
) {
    /**
     * These getters return null whenever the matching reference is null, so callers must handle a
     * missing name.
     */
    val serviceName: String? get() = service?.name
    val barberName: String? get() = barber?.name
}
