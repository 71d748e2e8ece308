/*
 * Keeps one shared session store, access-token holder and repository for the app process, each
 * built lazily on first access.
 */
package ir.lannetor.barberowner

import android.app.Application
import ir.lannetor.barberowner.data.AccessTokenHolder
import ir.lannetor.barberowner.data.BarberRepository
import ir.lannetor.barberowner.data.BarberServiceFactory
import ir.lannetor.barberowner.data.SecureSessionStore

class BarberOwnerApplication : Application() {
    val sessionStore: SecureSessionStore by lazy { SecureSessionStore(this) }
    val tokenHolder: AccessTokenHolder by lazy { AccessTokenHolder() }
    /**
     * The API client and the repository get the same token holder, so a token set through one is
     * visible to the other.
     */
    val repository: BarberRepository by lazy {
        BarberRepository(
            api = BarberServiceFactory.create(tokenHolder),
            sessionStore = sessionStore,
            tokenHolder = tokenHolder,
        )
    }
}
