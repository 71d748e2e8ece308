/*
 * Zero-argument callback that calls the view model's retryLastRequest, which checkout's retry also
 * uses.
 */
package ir.lannetor.barberowner.ui

class WalkInRetryRequest(
    private val viewModel: OwnerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryLastRequest()
    }
}
