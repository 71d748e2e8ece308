/*
 * Holds a nullable access token; @Volatile makes writes visible to readers on other threads.
 */
package ir.lannetor.barberowner.data

class AccessTokenHolder {
    @Volatile
    var value: String? = null
}
