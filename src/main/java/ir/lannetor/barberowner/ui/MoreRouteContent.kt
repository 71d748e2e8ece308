/*
 * Renders the More destination by giving MoreScreen the enabled module set and turning its route
 * requests into navigation calls.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class MoreRouteContent(
    private val enabledModules: Set<String>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        MoreScreen(
            enabledModules = enabledModules,
            onNavigate = { route ->
                // Only navigate to secondary modules that exist and are enabled
                if (secondaryModuleLinks.any { it.route == route && it.isAvailable(enabledModules) }) {
                    // A route that is missing from secondaryModuleLinks, or whose link is
                    // unavailable for the enabled set, is silently ignored and leaves the back
                    // stack unchanged.
                    navController.navigate(route)
                }
            },
        )
    }
}
