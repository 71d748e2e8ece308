/*
 * Holds a customer's preferred channel and a consent flag per channel; each consent defaults to
 * false when not given.
 */
package ir.lannetor.barberowner.data

data class CustomerCommunicationPreference(
    val preferredChannel: String? = null,
    val smsConsent: Boolean = false,
    val emailConsent: Boolean = false,
    val whatsappConsent: Boolean = false,
    val updatedAt: MobileDateTime? = null,
)
