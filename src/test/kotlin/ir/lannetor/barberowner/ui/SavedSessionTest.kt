/*
 * Checks that MainActivity opens straight on the home screen from a session stored earlier and
 * keeps that session's access token. A login through a repository with its own AccessTokenHolder
 * leaves the session in SecureSessionStore. Only then is the activity launched by hand, which is
 * why the compose rule is the empty kind.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lannetor.barberowner.BarberOwnerApplication
import ir.lannetor.barberowner.StubServerRule
import ir.lannetor.barberowner.data.AccessTokenHolder
import ir.lannetor.barberowner.data.BarberRepository
import ir.lannetor.barberowner.data.BarberServiceFactory
import ir.lannetor.barberowner.data.SecureSessionStore
import ir.lannetor.barberowner.stubs.BarberStubServer
import ir.lannetor.barberowner.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedSessionTest {
    /**
     * Order 0 keeps the server running around both the login and the launched activity.
     */
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun aSavedSessionOpensTheHomeWithItsToken() {
        val app = ApplicationProvider.getApplicationContext<BarberOwnerApplication>()
        // Signed in by an earlier run of the app: only the stored session is left.
        val holder = AccessTokenHolder()
        // This holder is not app.tokenHolder, so the app can get the token only through what
        // SecureSessionStore kept.
        val session = runBlocking {
            BarberRepository(BarberServiceFactory.create(holder), SecureSessionStore(app), holder)
                .login(BarberStubServer.OWNER_EMAIL, BarberStubServer.OWNER_PASSWORD).getOrThrow()
        }
        // use closes the scenario once the checks inside have run.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("اولویت‌های امروز")
            // Without the saved token, bootstrap would have needed a refresh and a new token.
            assertEquals(session.accessToken, app.tokenHolder.value)
        }
    }
}
