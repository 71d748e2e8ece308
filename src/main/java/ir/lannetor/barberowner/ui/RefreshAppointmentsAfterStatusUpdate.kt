package ir.lannetor.barberowner.ui

import ir.lannetor.barberowner.data.Appointment

/**
 * Status changes reload appointments and dashboard together rather than patching one row.
 */
private suspend fun refreshAppointmentsAfterStatusUpdate(model: OwnerViewModel, appointment: Appointment) {
    model.refreshAppointmentsAndDashboard()
}
