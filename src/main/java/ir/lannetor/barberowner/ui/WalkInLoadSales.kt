/*
 * Zero-argument callback object that forwards each call to the view model's loadWalkInSales.
 */
package ir.lannetor.barberowner.ui

class WalkInLoadSales(
    private val viewModel: OwnerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadWalkInSales()
    }
}
