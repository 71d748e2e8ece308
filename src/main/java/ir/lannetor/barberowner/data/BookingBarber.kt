package ir.lannetor.barberowner.data

/**
 * A barber that a booking can name, like WalkInBarber; the booking is made with userId.
 */
data class BookingBarber(
    val id: String = "",
    val userId: String = "",
    val name: String = "",
    val serviceIds: List<String> = emptyList(),
)
