package ir.lannetor.barberowner.ui.theme

import androidx.compose.ui.unit.dp

/** Touch targets and corner radii. */
object BarberDimensions {
    val TouchTarget = 48.dp
    /**
     * Compact target is 4 dp below the standard 48 dp.
     */
    val CompactTouchTarget = 44.dp
    val CardRadius = 20.dp
    val ControlRadius = 12.dp
}
