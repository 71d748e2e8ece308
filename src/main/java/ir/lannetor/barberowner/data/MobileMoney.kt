/*
 * Holds an amount in minor units and in toman with its currency, display unit and formatted text,
 * defaulting to zero, IRR and TOMAN.
 */
package ir.lannetor.barberowner.data

data class MobileMoney(
    val amountMinor: Long = 0,
    val amountToman: Long = 0,
    val currency: String = "IRR",
    val displayUnit: String = "TOMAN",
    val formattedFa: String = "",
)
