package ir.lannetor.barberowner.ui

import ir.lannetor.barberowner.data.QueueEntry

private suspend fun refreshQueueAfterStatusUpdate(model: OwnerViewModel, entry: QueueEntry) {
    // Reloads the whole queue instead of patching the changed entry.
    model.refreshQueue()
}
