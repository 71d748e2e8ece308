/*
 * Zero-argument callback object that forwards each call to the view model's loadMoreWalkInSales.
 */
package ir.lannetor.barberowner.ui

class WalkInLoadMore(
    private val viewModel: OwnerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreWalkInSales()
    }
}
