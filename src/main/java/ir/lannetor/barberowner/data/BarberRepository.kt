package ir.lannetor.barberowner.data

import ir.lannetor.barberowner.metrics.ProductMetrics
import java.util.LinkedHashMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

class BarberRepository(
    private val api: BarberApiService,
    private val sessionStore: SecureSessionStore,
    private val tokenHolder: AccessTokenHolder
) {
    val session = sessionStore.session
    private val refreshMutex = Mutex()
    private val writeKeyLock = Any()
    private val pendingWriteKeys = LinkedHashMap<String, String>()

    suspend fun login(email: String, password: String): Result<MobileSession> {
        // The timer starts before the request, so the recorded time covers the call and the save.
        val metricStartedAt = ProductMetrics.start("login")
        return runCatching {
            val response = requireData(api.login(LoginRequest(email, password)))
            sessionStore.save(response)
            // This runs only after the session is saved, so a failed save leaves the in-memory
            // token unchanged and login returns a failure.
            tokenHolder.value = response.accessToken
            response
        }.onSuccess {
            ProductMetrics.complete("login", metricStartedAt)
        }.onFailure { error ->
            ProductMetrics.fail("login", metricStartedAt, error)
        }
    }

    suspend fun logout() {
        // The refresh token must be read before the store is cleared below; with no saved session
        // it is sent as null.
        val refreshToken = sessionStore.session.first()?.refreshToken
        // A failed server-side logout is ignored; the local session is cleared regardless.
        runCatching { requireData(api.logout(LogoutRequest(refreshToken))) }
        tokenHolder.value = null
        sessionStore.clear()
        clearPendingWriteKeys()
    }

    fun setAccessToken(value: String?) {
        tokenHolder.value = value
    }

    suspend fun dashboard(page: Int = 1, pageSize: Int = 20) = request { api.dashboard(page, pageSize) }

    suspend fun bootstrap() = request { api.bootstrap() }

    suspend fun appointments(date: String? = null, range: String = "day", page: Int = 1, pageSize: Int = 20) =
        request { api.appointments(date, range, page, pageSize) }

}
