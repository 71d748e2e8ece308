/*
 * Callback object that passes each walk-in sale, given as a string-keyed map, to the view model's
 * createWalkInSale.
 */
package ir.lannetor.barberowner.ui

class WalkInCreateSale(
    private val viewModel: OwnerViewModel,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(sale: Map<String, Any?>) {
        viewModel.createWalkInSale(sale)
    }
}
