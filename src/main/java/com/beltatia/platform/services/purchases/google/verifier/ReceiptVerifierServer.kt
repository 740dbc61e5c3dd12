/*
 * Makes one blocking HTTP exchange per call on the caller's thread, with a 15 s limit each for
 * connecting and reading, and always disconnects afterwards. Enabled services go in the query
 * string and the body goes as UTF-8 JSON.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Posts a receipt to the verifier as JSON and maps the answer: 2xx is SUCCESS with the response,
 * another 4xx but 408 and 429 is FAILURE, anything else is KEEP_TRYING. A failed request throws.
 */
internal class ReceiptVerifierServer(private val gson: Gson = Gson()) {

    fun verify(serverAddress: String, enabledServices: List<String>, body: ReceiptVerifierBody): ReceiptVerifierResult {
        // Joined, then URL-encoded, so services a and b become a%2Cb.
        val services = URLEncoder.encode(enabledServices.joinToString(","), "UTF-8")
        val connection = URL("$serverAddress/receipts/google?services=$services").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            val status = connection.responseCode
            // Error statuses carry their body on errorStream, which can be null; a missing body
            // reads as an empty string.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val answer = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return when {
                status in 200..299 -> ReceiptVerifierResult(
                    VerifierResultCode.SUCCESS, gson.fromJson(answer, ReceiptVerifierResponse::class.java)
                )
                // A 403 with {"errorCode":12,"message":"Refused"} gives FAILURE with 12 and
                // Refused. A 400 with an empty or unparsable body gives FAILURE with code 400 and
                // no message. 3xx, 408, 429 and 5xx fall through to KEEP_TRYING.
                status in 400..499 && status != 408 && status != 429 -> {
                    val error = runCatching { gson.fromJson(answer, JsonObject::class.java) }.getOrNull()
                    ReceiptVerifierResult(
                        VerifierResultCode.FAILURE,
                        errorCode = error?.get("errorCode")?.asInt ?: status,
                        errorMessage = error?.get("message")?.asString
                    )
                }
                else -> ReceiptVerifierResult(VerifierResultCode.KEEP_TRYING, errorMessage = "HTTP $status")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000
    }
}
