/*
 * Groups the customer's profile, tags, communication preference, visit summary and appointment and
 * walk-in histories into one value. Each part defaults to an empty object or an empty list, so a
 * no-argument instance has no null parts.
 */
package ir.lannetor.barberowner.data

data class CustomerCrmResponse(
    val profile: CustomerProfile = CustomerProfile(),
    val tags: List<CustomerTag> = emptyList(),
    val communicationPreference: CustomerCommunicationPreference = CustomerCommunicationPreference(),
    val visitSummary: CustomerVisitSummary = CustomerVisitSummary(),
    val appointmentHistory: List<CustomerAppointmentHistory> = emptyList(),
    val walkInHistory: List<CustomerWalkInHistory> = emptyList(),
)
