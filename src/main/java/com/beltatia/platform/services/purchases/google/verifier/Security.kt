/*
 * Builds an RSA public key from Base64 X.509 text and checks SHA1withRSA signatures over the UTF-8
 * bytes of a string. Each check uses a new Signature instance, so calls share no state.
 */
package com.beltatia.platform.services.purchases.google.verifier

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Checks the RSA signature that the verifier puts on its answers.
 */
internal object Security {
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /** encodedPublicKey is a Base64 X.509 RSA key. */
    fun generatePublicKey(encodedPublicKey: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey)))

    /** False as well for a signature that is not Base64. */
    fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = try {
            Base64.getDecoder().decode(signature)
        } catch (e: IllegalArgumentException) {
            // A signature that is not Base64 is a failed check, not an exception.
            return false
        }
        return Signature.getInstance(SIGNATURE_ALGORITHM).run {
            initVerify(publicKey)
            // signedData is the caller's concatenation: token t1, SKU gems, signature sig and
            // timestamp 5 give t1gemssig5.
            update(signedData.toByteArray())
            verify(signatureBytes)
        }
    }
}
