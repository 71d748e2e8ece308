/*
 * Wires OkHttp, Retrofit and Gson into one BarberApiService. Each outgoing request picks up
 * whatever access token is current at that moment.
 */
package ir.lannetor.barberowner.data

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the API client. The base URL is the system property barber.api.url; every request
 * carries the token that tokenHolder holds at the time it is sent.
 */
object BarberServiceFactory {
    internal fun create(tokenHolder: AccessTokenHolder): BarberApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenHolder.value
                // With no token the request goes out unchanged, which is how login can be sent
                // before any session exists.
                val request = if (token == null) {
                    chain.request()
                } else {
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                }
                chain.proceed(request)
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty("barber.api.url", "http://127.0.0.1:8080/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BarberApiService::class.java)
    }
}
