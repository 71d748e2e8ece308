/*
 * Takes only the Light palette's foreground color for each status key.
 */
package ir.lannetor.barberowner.ui.theme

object BarberStatusColors {
    /**
     * getValue throws when the key is absent, so a missing key fails when this object initializes.
     */
    val Success = BarberSemanticColors.Light.getValue("success").foreground
    val Warning = BarberSemanticColors.Light.getValue("warning").foreground
    val Danger = BarberSemanticColors.Light.getValue("danger").foreground
    val Inactive = BarberSemanticColors.Light.getValue("inactive").foreground
    val Info = BarberSemanticColors.Light.getValue("info").foreground
}
