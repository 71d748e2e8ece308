/*
 * Tests BarberRepository over real HTTP against the stub server. The access token lives 2 seconds,
 * so expiry can be reached by sleeping. The repository gets a delegating BarberApiService that
 * records every createExpense key and can drop one call, which lets a test see whether a retry
 * reuses its key. The token holder and session store are shared between the test and the
 * repository, so assertions read the very state the repository wrote. Metrics are checked through
 * Robolectric's ShadowLog under the BarberProductMetric tag.
 */
package ir.lannetor.barberowner.data

import androidx.test.core.app.ApplicationProvider
import ir.lannetor.barberowner.StubServerRule
import ir.lannetor.barberowner.metrics.ProductMetrics
import ir.lannetor.barberowner.stubs.BarberStubServer
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BarberRepositoryTest {
    @get:Rule
    val server = StubServerRule(accessTokenSeconds = 2)

    private val tokenHolder = AccessTokenHolder()
    private val store = SecureSessionStore(ApplicationProvider.getApplicationContext())
    private val keys = mutableListOf<String>()
    private var failNextExpense = false
    /**
     * Lazy, so it is built on first use inside a test, after the rule's before() has set
     * barber.api.url.
     */
    private val repository by lazy {
        val real = BarberServiceFactory.create(tokenHolder)
        // Records each expense write's Idempotency-Key; failNextExpense makes one call fail as if
        // the network dropped it.
        val api = object : BarberApiService by real {
            override suspend fun createExpense(body: Map<String, Any?>, key: String) = run {
                keys += key
                // The flag is cleared before throwing, so exactly one call fails and the next one
                // goes through.
                if (failNextExpense) {
                    failNextExpense = false
                    throw IOException("dropped")
                }
                real.createExpense(body, key)
            }
        }
        BarberRepository(api, store, tokenHolder)
    }

    private fun signIn() = runBlocking {
        repository.login(BarberStubServer.OWNER_EMAIL, BarberStubServer.OWNER_PASSWORD).getOrThrow()
    }

    @Test
    fun signInSavesTheSessionAndAWrongPasswordFailsWithTheServersMessage() = runBlocking {
        // A wrong password comes back as a failed Result carrying the server's code and message,
        // and no session is stored.
        val wrong = repository.login(BarberStubServer.OWNER_EMAIL, "wrong").exceptionOrNull() as ApiException
        assertEquals("UNAUTHORIZED", wrong.code)
        assertEquals("ایمیل یا رمز عبور اشتباه است.", wrong.message)
        assertNull(store.session.value)

        val session = signIn()
        assertEquals(session.accessToken, tokenHolder.value)
        // A fresh store over the same context reads the same session, which shows it was persisted
        // and not only held in memory.
        assertEquals(session, SecureSessionStore(ApplicationProvider.getApplicationContext()).session.value)
        assertTrue(repository.bootstrap().isSuccess)
        assertTrue(ShadowLog.getLogsForTag("BarberProductMetric").any { "journey_completed" in it.msg && "\"login\"" in it.msg })
    }

    @Test
    fun signOutClearsTheSessionEvenWhenTheServerFails() = runBlocking {
        signIn()
        // The server is stopped before logout, so the remote call fails; the local session and
        // token must still be cleared.
        server.server.stop()
        repository.logout()
        assertNull(repository.session.first())
        assertNull(tokenHolder.value)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndAFailedRefreshEndsTheSession() = runBlocking {
        val first = signIn()
        // The sleep of 2.1 s outlasts the 2-second token. dashboard must refresh and succeed, and
        // the refresh token must rotate.
        Thread.sleep(2_100)
        assertTrue(repository.dashboard().isSuccess)
        val refreshed = store.session.value!!
        assertNotEquals(first.refreshToken, refreshed.refreshToken)
        assertEquals(refreshed.accessToken, tokenHolder.value)

        // A refresh token the server does not know is saved, and the token is left to expire. The
        // refresh then fails, which must surface as SESSION_EXPIRED and wipe both the store and
        // the holder.
        store.save(refreshed.copy(refreshToken = "retired"))
        Thread.sleep(2_100)
        val failure = repository.dashboard().exceptionOrNull() as ApiException
        assertEquals("SESSION_EXPIRED", failure.code)
        assertNull(store.session.value)
        assertNull(tokenHolder.value)
    }

    @Test
    fun aFailedWriteKeepsItsIdempotencyKeyUntilItSucceeds() = runBlocking {
        signIn()
        val body = mapOf("title" to "قبض برق", "category" to "قبوض", "amount" to 300_000L)
        failNextExpense = true
        // The first call is dropped by the wrapper, and the retry must send the same key, so
        // keys[0] equals keys[1].
        assertTrue(repository.createExpense(body).isFailure)
        val saved = repository.createExpense(body).getOrThrow()
        assertEquals(keys[0], keys[1])
        // The server answered the retried key once; a new write of the same body is a new expense.
        val again = repository.createExpense(body).getOrThrow()
        assertNotEquals(keys[1], keys[2])
        assertNotEquals(saved.id, again.id)
    }

    @Test
    fun quickReceiptsAreListedCreatedAndCompleted() = runBlocking {
        signIn()
        // A receipt with only an amount needs details. Completing it with a name and a service
        // clears needsDetails and keeps the 120,000 amount.
        val created = repository.createQuickReceipt(mapOf("amount" to 120_000L, "paymentMethod" to "CARD")).getOrThrow()
        assertTrue(created.needsDetails)
        assertTrue(repository.quickReceipts().getOrThrow().items.any { it.id == created.id })
        val completed = repository.completeQuickReceipt(
            mapOf("id" to created.id, "displayName" to "علی رضایی", "serviceName" to "اصلاح سر"),
        ) {}.getOrThrow()
        assertEquals(false, completed.needsDetails)
        assertEquals("علی رضایی", completed.displayName)
        assertEquals(120_000L, completed.amount.amountToman)
    }

    @Test
    fun failuresAreLoggedWithTheirClass() {
        // The expected mapping runs 401 to unauthorized, 429 to rate_limited, VALIDATION_ERROR at
        // 400 to validation, 503 to server, and an IOException to network. The repository is never
        // touched here.
        val failures = listOf(
            ApiException("UNAUTHORIZED", 401, "x") to "unauthorized",
            ApiException("RATE_LIMITED", 429, "x") to "rate_limited",
            ApiException("VALIDATION_ERROR", 400, "x") to "validation",
            ApiException("ERROR", 503, "x") to "server",
            IOException("offline") to "network",
        )
        // ShadowLog keeps the order of writes, so the classes are compared in sequence. Each
        // journey_failed message is parsed as JSON to read failureClass.
        failures.forEach { (error, _) -> ProductMetrics.fail("checkout", ProductMetrics.start("checkout"), error) }
        val logged = ShadowLog.getLogsForTag("BarberProductMetric").map { it.msg }
            .filter { "journey_failed" in it }
            .map { org.json.JSONObject(it).getString("failureClass") }
        assertEquals(failures.map { it.second }, logged)
    }
}
