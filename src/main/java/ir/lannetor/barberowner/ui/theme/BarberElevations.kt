/*
 * Fixed elevations in dp, rising from cards to raised surfaces to dialogs.
 */
package ir.lannetor.barberowner.ui.theme

import androidx.compose.ui.unit.dp

object BarberElevations {
    val Card = 1.dp
    val Raised = 4.dp
    val Dialog = 16.dp
}
