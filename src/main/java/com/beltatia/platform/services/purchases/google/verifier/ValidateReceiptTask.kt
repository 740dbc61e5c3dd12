/*
 * Runs one receipt verification request on an IO coroutine and turns the server's answer into a
 * listener callback or a retry request. startTask launches the job and calls server.verify. Unless
 * the shared SyncData is already finished, it then branches on the result code. KEEP_TRYING and
 * thrown exceptions go to onRetry. SUCCESS checks the response signature and copies the response
 * fields onto the purchase before calling onValidReceipt. FAILURE calls onInvalidReceipt. Both
 * SUCCESS and FAILURE set sync.finished, so any later result for the same SyncData is dropped.
 * cancelTask cancels the launched job and does nothing before startTask.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier.ReceiptValidatorListener
import java.security.PublicKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ValidateReceiptTask(private val server: ReceiptVerifierServer,
                                   private val serverAddress: String,
                                   private val enabledServices: List<String>,
                                   private val body: ReceiptVerifierBody,
                                   private val purchase: PurchaseCompat,
                                   private val sync: SyncData,
                                   private val listener: ReceiptValidatorListener,
                                   private val onRetry: RetryInfo.() -> Unit) {

    /**
     * Holds the job launched by startTask so that cancelTask can cancel it; it stays null until
     * startTask runs.
     */
    private var task: Job? = null

    fun startTask() {

        // Each call builds its own scope on the IO dispatcher, so the network call in
        // server.verify runs off the caller's thread.
        task = CoroutineScope(Dispatchers.IO).launch {

            try {

                val verifyResult = server.verify(serverAddress, enabledServices, body)

                // We will ignore any validation that occurs beyond this point.
                if (sync.finished) {
                    return@launch
                }

                when (verifyResult.code) {

                    VerifierResultCode.KEEP_TRYING -> {

                        // A null server message falls back to a fixed string, so RetryInfo always
                        // receives a non-null message.
                        val errorMessage = verifyResult.errorMessage
                                ?: "Internal_Error_Failed_To_Validate"

                        onRetry(RetryInfo(sync, errorMessage, purchase, listener))
                    }

                    VerifierResultCode.SUCCESS -> {

                        // We can't accept any other validation request now since we got a response.
                        sync.finished = true

                        val response = verifyResult.response
                        if (response != null) {

                            // A signature mismatch ends the task with SIGNATURE_INVALID. The
                            // purchase fields are left unchanged and sync.finished stays set.
                            if (!isSignatureValid(response)) {

                                listener.onInvalidReceipt(purchase,
                                        PurchaseErrorType.SIGNATURE_INVALID.errorCode,
                                        "Signature did not match.")
                                return@launch
                            }

                            // Expiry is copied only for subscriptions whose value is positive.
                            // Seconds are converted to milliseconds, so 90 becomes 90000.
                            if (purchase.isSubscription && response.subscriptionExpireTimestampSec > 0) {
                                purchase.subscriptionExpireTime = response.subscriptionExpireTimestampSec * 1000
                            }

                            purchase.freeTrial = response.isFreeTrial
                            purchase.account = response.account
                            purchase.upgraded = response.isUpgraded
                            purchase.cancellationDateTime = response.cancellationDateTime
                            purchase.receiptType = ReceiptType.mapType(response.receiptType)

                            listener.onValidReceipt(purchase)
                        }
                    }

                    VerifierResultCode.FAILURE -> {

                        sync.finished = true
                        // A missing error code becomes 0, and a missing message is replaced by one
                        // that names the purchase's order id.
                        listener.onInvalidReceipt(purchase,
                                verifyResult.errorCode ?: 0,
                                verifyResult.errorMessage ?: "The receipt for ${purchase.orderId} was considered invalid.")
                    }
                }
            } catch (e: Exception) {

                // This catches exceptions from server.verify and from the listener callbacks
                // alike. The exception is logged and handed to onRetry, and this path neither
                // checks nor sets sync.finished.
                Logger.warn(this, e)
                onRetry(RetryInfo(sync, e.message ?: "Internal_Error_Failed_To_Validate", purchase, listener))
            }
        }
    }

    fun cancelTask() {
        task?.cancel()
    }

    /**
     * Rebuilds the signed text from the purchase and the response, then checks result.signature
     * against it using the key made from SECURITY_KEY. An exception is logged, passed to onRetry,
     * and counted as an invalid signature.
     */
    private fun isSignatureValid(result: ReceiptVerifierResponse): Boolean {

        return try {
            val key: PublicKey = Security.generatePublicKey(SECURITY_KEY)
            var signed = "${purchase.token}${purchase.sku}${purchase.signature}${result.timestamp}"
            // The expiry is appended only when positive. For example, token "t", sku "s",
            // signature "g", timestamp 5 and expiry 90 give "tsg590"; with expiry 0 the text is
            // "tsg5".
            if (result.subscriptionExpireTimestampSec > 0) {
                signed += result.subscriptionExpireTimestampSec
            }
            Security.verify(key, signed, result.signature)
        } catch (e: Exception) {

            Logger.warn(this, e)
            onRetry(RetryInfo(sync, e.message ?: "Exception_Reading_Signature", purchase, listener))
            false
        }
    }

    /**
     * Carries what onRetry receives: the shared sync, the reason text, the purchase and the
     * listener, all taken from this task.
     */
    class RetryInfo(val sync: SyncData, val errorMessage: String, val purchase: PurchaseCompat, val listener: ReceiptValidatorListener)

    companion object {

        private const val SECURITY_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqViqYJBJdZaX4zq0eFzYnYo8RvfdI7tBmk65ova6z8AV5ZLpqDRFj9tPaDc1k8Tetbd+YXPEIAxeG4E3lg/kjkNOyrUVf16bxBlpFJokCE0x7wh/7QENw9OzoMvdeOD0AllKre+oV0yo/BasHQPzzuzkmzXGvPk1t3SOioeWl00N1lfwwJ8vsvaf80OwQJLTkxeZxBBTRogX4fK3e624pYUpboPZhyf4RdWnX1YzLnTmFhxe9EN4Q52KsCLpiMj1UAInoIF51Gp5hE5ht7xxgGoMKvCnjuqKPN98DuUT74R2gtdI88EUuX6Eo1f0vcHgqiMk0UCZmpNlE3Dj+O5RLQIDAQAB"
    }
}
