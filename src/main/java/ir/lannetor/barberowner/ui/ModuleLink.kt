package ir.lannetor.barberowner.ui

/** Navigation link to a route, optionally tied to a module. */
internal data class ModuleLink(val route: String, val label: String, val module: String? = null)
