package ir.lannetor.barberowner.data

/**
 * A barber as other records name it; like the other refs, both fields default to blank text.
 */
data class BarberRef(
    val id: String = "",
    val name: String = "",
)
