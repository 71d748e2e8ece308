/*
 * Customer record whose lastVisit is derived from lastVisitAt rather than stored.
 */
package ir.lannetor.barberowner.data

data class Customer(
    val id: String = "",
    val profileId: String? = null,
    val name: String = "",
    val phone: String? = null,
    val email: String? = null,
    val lastVisitAt: MobileDateTime? = null
) {
    /**
     * Recomputed on each read, and null whenever lastVisitAt is null.
     */
    val lastVisit: String?
        get() = lastVisitAt?.dateFa
}
