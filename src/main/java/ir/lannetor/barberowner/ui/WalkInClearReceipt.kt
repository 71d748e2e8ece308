/*
 * Zero-argument callback object that forwards each call to the view model's clearWalkInReceipt.
 */
package ir.lannetor.barberowner.ui

class WalkInClearReceipt(
    private val viewModel: OwnerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearWalkInReceipt()
    }
}
