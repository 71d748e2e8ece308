/*
 * Persists one MobileSession in a file and mirrors it in a StateFlow, so readers of session see a
 * save or a clear at once.
 */
package ir.lannetor.barberowner.data

import android.content.Context
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The signed-in session, kept as JSON in the app's private files. session emits the saved
 * session (null when none) and every change after it.
 */
class SecureSessionStore(context: Context) {
    private val gson = Gson()
    private val file = File(context.applicationContext.filesDir, "session.json")
    /**
     * The file is read once, during construction and on the constructing thread. A missing or
     * unparsable file yields null, meaning signed out.
     */
    private val state = MutableStateFlow(read())

    val session: StateFlow<MobileSession?> = state.asStateFlow()

    fun save(session: MobileSession) {
        // The file is written before the flow changes, so a collector that sees the new session
        // finds it already on disk.
        synchronized(file) { file.writeText(gson.toJson(session)) }
        state.value = session
    }

    fun clear() {
        synchronized(file) { file.delete() }
        state.value = null
    }

    private fun read(): MobileSession? = synchronized(file) {
        runCatching { gson.fromJson(file.readText(), MobileSession::class.java) }.getOrNull()
    }
}
