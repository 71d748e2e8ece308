package ir.lannetor.barberowner.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.Response

class BarberRepository(
    private val api: BarberApiService,
    private val sessionStore: SecureSessionStore,
    private val tokenHolder: AccessTokenHolder,
    val session: Flow<MobileSession?> = sessionStore.getSession(),
) {
    private val refreshMutex = Mutex()
    private val writeKeyLock = Any()
    private val pendingWriteKeys = linkedMapOf<String, String>()

    private fun clearPendingWriteKeys() {
        synchronized(writeKeyLock) { pendingWriteKeys.clear() }
    }

    // NUL-separated key built from the operation, the resource id and the body sorted by name.
    private fun writeFingerprint(operation: String, resourceId: String? = null, body: Map<String, Any?> = emptyMap()): String =
        buildString {
            append(operation).append('\u0000').append(resourceId.orEmpty())
            // Sorting makes the same body give the same key whatever its insertion order.
            body.toSortedMap().forEach { (key, value) -> append('\u0000').append(key).append('=').append(value) }
        }

    // On an expired or unauthorized session the token is refreshed once and the call is retried.
    private suspend fun <T> request(call: suspend () -> Response<ApiEnvelope<T>>): Result<T> = runCatching {
        try {
            requireData(call())
        } catch (error: ApiException) {
            if (error.code != "SESSION_EXPIRED" && error.code != "UNAUTHORIZED") throw error
            if (!refreshAccessToken()) throw error
            // Only one retry; a second failure is returned as a failed Result.
            requireData(call())
        }
    }

    // A failed refresh drops the token and clears the stored session.
    private suspend fun refreshAccessToken(): Boolean = refreshMutex.withLock {
        // The session is read only after taking the lock, so a caller queued behind another
        // refresh uses the refresh token that refresh just saved.
        val refreshToken = sessionStore.getSession().first()?.refreshToken ?: return@withLock false
        // Any failure here, not just an API error, counts as a failed refresh.
        runCatching {
            val session = requireData(api.refresh(RefreshRequest(refreshToken)))
            sessionStore.save(session)
            tokenHolder.value = session.accessToken
        }.onSuccess { return@withLock true }
        tokenHolder.value = null
        sessionStore.clear()
        false
    }
}
