/*
 * Shared helpers for the Robolectric tests. StubServerRule brings the stub backend up before each
 * test and down after it. grantInternet makes Robolectric's network look online. The
 * ComposeTestRule extensions wait on visible text and drive sign-in and navigation. The waiting
 * helpers poll the semantics tree through waitUntil, so they ride out asynchronous loads from the
 * stub server. They fail with a timeout after 15 s by default.
 */
package ir.lannetor.barberowner

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ir.lannetor.barberowner.stubs.BarberStubServer
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the stand-in backend of stubs/ on a free loopback port for one test and points the app's
 * barber.api.url at it. Order it before the compose rule, which starts MainActivity.
 */
class StubServerRule(
    private val accessTokenSeconds: Long = 900,
    private val enabledModules: List<String> = BarberStubServer.ALL_MODULES,
) : ExternalResource() {
    /**
     * Assigned in before(). Reading it before the rule has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var server: BarberStubServer

    override fun before() {
        // A short accessTokenSeconds lets a test reach token expiry by sleeping;
        // BarberRepositoryTest uses 2.
        server = BarberStubServer(accessTokenSeconds, enabledModules).start()
        // A system property is process-wide, so each test overwrites it with its own server's
        // port.
        System.setProperty("barber.api.url", server.baseUrl)
        grantInternet()
    }

    override fun after() {
        server.stop()
    }
}

/** Robolectric's network has no capabilities until given: give it internet, as a device online has. */
fun grantInternet() {
    val manager = ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The capability set is attached to whichever network the shadow manager reports as active at
    // call time.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Waits until a node with this text (or containing it) exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) {
        // With substring false, a node's whole text must equal the argument.
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Waits until no node with this text is left. */
fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) {
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty()
    }
}

/** Signs in through the sign-in screen and waits for the owner's home. */
fun ComposeTestRule.signIn(
    email: String = BarberStubServer.OWNER_EMAIL,
    password: String = BarberStubServer.OWNER_PASSWORD,
) {
    // Waits only for the sign-in screen before typing and returns right after the click. Callers
    // wait for the home screen themselves.
    waitForText("ورود مدیر آرایشگاه")
    // performTextReplacement replaces whatever the field already holds.
    onNodeWithTag("email").performTextReplacement(email)
    onNodeWithTag("password").performTextReplacement(password)
    onNodeWithText("ورود").performClick()
}

/** Opens a bottom tab by its route. */
fun ComposeTestRule.openTab(route: String) {
    onNodeWithTag("tab_$route").performClick()
    // waitForIdle lets the new tab finish composing before the next lookup.
    waitForIdle()
}

/** Opens a route that More lists, by its link's label. */
fun ComposeTestRule.openMore(label: String) {
    openTab("more")
    waitForText(label)
    // Scrolled to first, since the link may sit below the visible part of the More list.
    onNodeWithText(label).performScrollTo().performClick()
    waitForIdle()
}

/**
 * onNodeWithText requires exactly one match, so a text that appears more than once fails here.
 */
fun SemanticsNodeInteractionsProvider.clickText(text: String, substring: Boolean = false) {
    onNodeWithText(text, substring = substring).performScrollTo().performClick()
}
