/*
 * Defines a light and a dark palette that map the same five string keys to background, foreground
 * and border colors, so a caller picks the palette for the theme and then looks up a key.
 */
package ir.lannetor.barberowner.ui.theme

import androidx.compose.ui.graphics.Color

object BarberSemanticColors {
    /**
     * Keys are plain strings, so a misspelled key gives null from get and throws from getValue,
     * which BarberStatusColors uses.
     */
    val Light: Map<String, BarberSemanticColor> = mapOf(
        "success" to BarberSemanticColor(Color(0xFFECFDF3), Color(0xFF166534), Color(0xFFBBF7D0)),
        "warning" to BarberSemanticColor(Color(0xFFFFFBEB), Color(0xFFA16207), Color(0xFFFDE68A)),
        "danger" to BarberSemanticColor(Color(0xFFFEF2F2), Color(0xFFB91C1C), Color(0xFFFECACA)),
        "inactive" to BarberSemanticColor(Color(0xFFF1F5F9), Color(0xFF64748B), Color(0xFFCBD5E1)),
        "info" to BarberSemanticColor(Color(0xFFEFF6FF), Color(0xFF1D4ED8), Color(0xFFBFDBFE)),
    )
    /**
     * Dark keeps the key set of Light, so any key found in one is found in the other.
     */
    val Dark: Map<String, BarberSemanticColor> = mapOf(
        "success" to BarberSemanticColor(Color(0xFF123B2C), Color(0xFF9AE6C2), Color(0xFF2F765B)),
        "warning" to BarberSemanticColor(Color(0xFF49371B), Color(0xFFFCD34D), Color(0xFF80612B)),
        "danger" to BarberSemanticColor(Color(0xFF45232C), Color(0xFFFDA4AF), Color(0xFF743846)),
        "inactive" to BarberSemanticColor(Color(0xFF25322E), Color(0xFFB4C2BB), Color(0xFF40534A)),
        "info" to BarberSemanticColor(Color(0xFF1E3655), Color(0xFF93C5FD), Color(0xFF3A6490)),
    )
}
