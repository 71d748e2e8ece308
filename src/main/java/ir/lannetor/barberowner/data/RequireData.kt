/*
 * Turns every Retrofit answer into either plain data or one ApiException. codeForStatus supplies
 * the code whenever the answer carries no envelope error.
 */
package ir.lannetor.barberowner.data

import com.google.gson.Gson
import retrofit2.Response

/**
 * The envelope's data when the call succeeded and ok is true; otherwise an ApiException from the
 * envelope's error, read from the error body for a non-2xx answer. A body that holds no envelope
 * falls back to a code for the HTTP status, so session and rate-limit handling still apply.
 */
internal fun <T> requireData(response: Response<ApiEnvelope<T>>): T {
    val envelope = if (response.isSuccessful) {
        response.body()
    } else {
        // Retrofit gives no parsed body for non-2xx answers, so the envelope is read by hand from
        // the error body. An empty, missing or unparsable error body becomes null instead of
        // throwing.
        runCatching { Gson().fromJson(response.errorBody()?.charStream(), ApiEnvelope::class.java) }.getOrNull()
    }
    val data = envelope?.data
    // A 2xx answer still throws when ok is false or data is null. For example, status 200 with
    // ok=false gives httpStatus 200, with the envelope's code or else HTTP_200.
    if (response.isSuccessful && envelope?.ok == true && data != null) {
        @Suppress("UNCHECKED_CAST")
        return data as T
    }
    val error = envelope?.error
    throw ApiException(
        code = error?.code ?: codeForStatus(response.code()),
        httpStatus = response.code(),
        message = error?.message ?: "پاسخ نامعتبر از سرور (${response.code()}).",
        requestId = envelope?.meta?.requestId,
    )
}

/**
 * For example, 403 maps to UNAUTHORIZED like 401, and 500 becomes HTTP_500.
 */
private fun codeForStatus(status: Int): String = when (status) {
    400 -> "VALIDATION_ERROR"
    401, 403 -> "UNAUTHORIZED"
    404 -> "NOT_FOUND"
    429 -> "RATE_LIMITED"
    else -> "HTTP_$status"
}
