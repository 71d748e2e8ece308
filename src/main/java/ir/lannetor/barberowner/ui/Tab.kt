/*
 * Pairs a route with a label; module is optional and defaults to null.
 */
package ir.lannetor.barberowner.ui

internal data class Tab(val route: String, val label: String, val module: String? = null)
