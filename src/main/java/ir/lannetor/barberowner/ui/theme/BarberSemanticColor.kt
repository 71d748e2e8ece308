/*
 * Groups the three colors one semantic style uses: background, foreground and border.
 */
package ir.lannetor.barberowner.ui.theme

import androidx.compose.ui.graphics.Color

data class BarberSemanticColor(val background: Color, val foreground: Color, val border: Color)
