/*
 * Checks that OwnerViewModel keeps paging the list it already shows after loading a new range or
 * query fails. The view model is built lazily on first use. It runs over a BarberApiService that
 * delegates to the one BarberServiceFactory makes, except that the three list calls log a key of
 * name, filter and page into calls, fix the page size at two, and throw IOException while offline
 * is set. settle sets offline, starts one request and pumps the main looper until the state stops
 * loading, so each step ends before the next begins. The last logged key then tells which list and
 * page the load-more asked for.
 */
package ir.lannetor.barberowner.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ir.lannetor.barberowner.StubServerRule
import ir.lannetor.barberowner.data.AccessTokenHolder
import ir.lannetor.barberowner.data.BarberApiService
import ir.lannetor.barberowner.data.BarberRepository
import ir.lannetor.barberowner.data.BarberServiceFactory
import ir.lannetor.barberowner.data.SecureSessionStore
import ir.lannetor.barberowner.stubs.BarberStubServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OwnerViewModelTest {
    @get:Rule val server = StubServerRule()

    /**
     * One holder goes to both the service factory and the repository, so whatever the login sets
     * there is seen by the list calls that follow.
     */
    private val holder = AccessTokenHolder()
    /**
     * Every list call in order, failed ones included, as "name:filter:page"; the assertions read
     * only its last entry.
     */
    private val calls = mutableListOf<String>()
    /**
     * Read by list on each call; settle sets it before every request, so it always matches the
     * current step.
     */
    private var offline = false

    /** Lists come in pages of two, so the seeded ones have more; while offline, a list load fails as a dropped network does. */
    private val viewModel by lazy {
        val real = BarberServiceFactory.create(holder)
        // Delegation by real keeps every other call, login included, unchanged; only the three
        // paged lists are wrapped.
        val api = object : BarberApiService by real {
            // The view model's page number goes into the key, while its pageSize is dropped in
            // favour of 2.
            override suspend fun appointments(date: String?, range: String, page: Int, pageSize: Int) =
                list("appointments:$range:$page") { real.appointments(date, range, page, 2) }
            override suspend fun customers(query: String?, page: Int, pageSize: Int) =
                list("customers:$query:$page") { real.customers(query, page, 2) }
            override suspend fun report(range: String, startDate: String?, endDate: String?, page: Int, pageSize: Int) =
                list("report:$range:$page") { real.report(range, startDate, endDate, page, 2) }
        }
        val repository = BarberRepository(api, SecureSessionStore(ApplicationProvider.getApplicationContext()), holder)
        // Logs the owner in before OwnerViewModel exists, so its first request already goes out
        // signed in; getOrThrow stops the test here if sign-in fails.
        runBlocking { repository.login(BarberStubServer.OWNER_EMAIL, BarberStubServer.OWNER_PASSWORD).getOrThrow() }
        OwnerViewModel(repository)
    }

    /**
     * The call is logged before the offline check, so a failed request still lands in calls, and
     * the key the assertions look at is the one logged after it.
     */
    private suspend fun <T> list(call: String, fetch: suspend () -> T): T {
        calls += call
        if (offline) throw IOException("offline")
        return fetch()
    }

    /** Runs one request to its end, idling the main looper while OkHttp's thread answers. */
    private fun settle(online: Boolean = true, request: OwnerViewModel.() -> Unit) {
        offline = !online
        viewModel.request()
        // The wait gives up after 15 seconds without failing; a request that never finishes then
        // shows up in the assertion that follows.
        val until = System.currentTimeMillis() + 15_000
        // The do-while idles the looper at least once, even if loading is already false when
        // request returns.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (viewModel.state.value.loading && System.currentTimeMillis() < until)
    }

    @Test
    fun afterAFailedLoadOfANewRangeOrQueryLoadMoreGoesOnWithTheListShown() {
        // Page 1 of "day" loads and is shown; the "week" load then fails, so load-more must ask
        // for page 2 of day rather than of week, giving "appointments:day:2".
        settle { loadAppointments("day") }
        settle(online = false) { loadAppointments("week") }
        settle { loadMoreAppointments() }
        assertEquals("appointments:day:2", calls.last())

        // A null query goes into the key as the text "null", which is why the expected key is
        // "customers:null:2".
        settle { loadCustomers(null) }
        settle(online = false) { loadCustomers("امیر") }
        settle { loadMoreCustomers() }
        assertEquals("customers:null:2", calls.last())

        // Same check for reports: after "month" fails, the next page asked for is page 2 of
        // "today".
        settle { loadReport("today") }
        settle(online = false) { loadReport("month") }
        settle { loadMoreReport() }
        assertEquals("report:today:2", calls.last())
    }
}
