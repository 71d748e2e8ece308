/*
 * Spacing scale in dp, from 4 to 48, each a multiple of 4.
 */
package ir.lannetor.barberowner.ui.theme

import androidx.compose.ui.unit.dp

object BarberSpacing {
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 24.dp
    val Xxl = 32.dp
    val Xxxl = 48.dp
}
