/*
 * Bundles one page of queue entries with pagination, a management flag and appointment, service,
 * customer and barber lists; each field defaults to empty or false.
 */
package ir.lannetor.barberowner.data

data class QueueResponse(
    val items: List<QueueEntry> = emptyList(),
    val pagination: MobilePagination = MobilePagination(),
    val canManage: Boolean = false,
    val appointments: List<Appointment> = emptyList(),
    val services: List<WalkInService> = emptyList(),
    val customers: List<WalkInCustomer> = emptyList(),
    val barbers: List<WalkInBarber> = emptyList(),
)
