/*
 * Starts the app. It puts the saved session's access token back into the repository held by
 * BarberOwnerApplication, then builds OwnerViewModel through its factory, and only then composes
 * BarberOwnerApp. The content runs inside MaterialTheme with the layout direction forced to right
 * to left.
 */
package ir.lannetor.barberowner.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.ViewModelProvider
import ir.lannetor.barberowner.BarberOwnerApplication

/**
 * The start: puts a saved session's access token back, then shows the app right to left.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as BarberOwnerApplication
        val repository = app.repository
        // Done before the view model is built and the content composed. With no saved session,
        // null is passed.
        repository.setAccessToken(repository.session.value?.accessToken)
        // ViewModelProvider hands back the same OwnerViewModel for this activity across
        // configuration changes, so the factory is used only when none exists yet.
        val viewModel = ViewModelProvider(this, OwnerViewModel.factory(repository))[OwnerViewModel::class.java]
        setContent {
            MaterialTheme {
                // Forces right-to-left whatever the device locale is.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    BarberOwnerApp(repository, viewModel)
                }
            }
        }
    }
}
