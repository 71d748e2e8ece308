/*
 * Records one quick receipt with its amount, payment method, optional barber, notes, timestamps
 * and receiver name.
 */
package ir.lannetor.barberowner.data

data class QuickReceipt(
    val id: String = "",
    val displayName: String = "",
    val serviceName: String = "",
    val amount: MobileMoney = MobileMoney(),
    val paymentMethod: String = "CASH",
    val needsDetails: Boolean = true,
    val barberUserId: String? = null,
    val barber: BarberRef? = null,
    val notes: String? = null,
    val createdAt: MobileDateTime? = null,
    val updatedAt: MobileDateTime? = null,
    val receivedByName: String? = null,
)
