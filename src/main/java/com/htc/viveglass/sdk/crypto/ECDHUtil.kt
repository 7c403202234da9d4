/*
 * Does ECDH key agreement on the P-256 curve (secp256r1). generateKeyPair gives the public key as
 * a 65-byte uncompressed point (0x04, X, Y) and the private key in PKCS#8 encoding.
 * generateSharedSecret takes that private key and the peer's raw public key, rebuilds both as JCA
 * keys and runs the agreement. For this curve the ECDH secret is the 32-byte X coordinate of the
 * shared point.
 */
package com.htc.viveglass.sdk.crypto

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.KeyAgreement

object ECDHUtil {

    private const val PARAMETER_SPEC = "secp256r1"

    /**
     * Generate key pair
     */
    fun generateKeyPair(): ECKeyPair {
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(ECGenParameterSpec(PARAMETER_SPEC))
        val keyPair = keyPairGenerator.generateKeyPair()

        val publicKeyRaw = publicKeyToRaw(keyPair.public as ECPublicKey)
        val privateKeyPkcs8 = keyPair.private.encoded

        return ECKeyPair(publicKeyRaw, privateKeyPkcs8)
    }

    /**
     * Generate shared key
     */
    fun generateSharedSecret(
        privateKeyBytes: ByteArray,
        remotePublicKeyBytes: ByteArray
    ): ByteArray {
        val keyFactory = KeyFactory.getInstance("EC")

        // The private key must be PKCS#8, as produced by generateKeyPair. Other encodings throw
        // InvalidKeySpecException.
        val myPrivateKey = keyFactory.generatePrivate(
            PKCS8EncodedKeySpec(privateKeyBytes)
        )

        val remotePublicKey = rawToPublicKey(remotePublicKeyBytes)

        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(myPrivateKey)
        // true marks the last phase. A two-party agreement has only one phase.
        ka.doPhase(remotePublicKey, true)

        return ka.generateSecret()
    }

    /**
     * Transfer public key to Raw format
     * */
    private fun publicKeyToRaw(ecPub: ECPublicKey): ByteArray {
        val w = ecPub.w
        // BigInteger.toByteArray is signed, so it gives 33 bytes with a leading 0x00 when the top
        // bit is set, and fewer than 32 when there are leading zeros. ensureLength brings both
        // cases to exactly 32.
        val x = ensureLength(w.affineX.toByteArray(), 32)
        val y = ensureLength(w.affineY.toByteArray(), 32)

        val raw = ByteArray(65)
        raw[0] = 0x04
        System.arraycopy(x, 0, raw, 1, 32)
        System.arraycopy(y, 0, raw, 33, 32)
        return raw
    }

    /**
     * Restore raw format to Java Security Object
     */
    private fun rawToPublicKey(raw: ByteArray): PublicKey {
        // Accepts 65 bytes with the prefix, or 64 bytes of bare X then Y.
        require(raw.size == 65 || raw.size == 64) {
            "Invalid raw public key length: ${raw.size}"
        }

        // Only the 65-byte form carries the 0x04 prefix
        val offset = if (raw.size == 65 && raw[0] == 0x04.toByte()) 1 else 0
        // Signum 1 reads the coordinates as unsigned, so a high first byte doesn't make them
        // negative.
        val x = BigInteger(1, raw.copyOfRange(offset, offset + 32))
        val y = BigInteger(1, raw.copyOfRange(offset + 32, offset + 64))

        // ECPublicKeySpec needs full curve parameters, so they are taken from the provider by
        // curve name.
        val parameters = AlgorithmParameters.getInstance("EC")
        parameters.init(ECGenParameterSpec(PARAMETER_SPEC))
        val ecSpec = parameters.getParameterSpec(ECParameterSpec::class.java)

        val pubSpec = ECPublicKeySpec(ECPoint(x, y), ecSpec)
        return KeyFactory.getInstance("EC").generatePublic(pubSpec)
    }

    /**
     * Ensure the array has exactly the given length: keep the trailing bytes if longer, pad with leading 0 if shorter.
     */
    private fun ensureLength(src: ByteArray, length: Int): ByteArray {
        // Example: 33 bytes lose the leading byte, and 31 bytes get one leading zero.
        if (src.size == length) return src
        val result = ByteArray(length)
        if (src.size > length) {
            // drop leading bytes
            System.arraycopy(src, src.size - length, result, 0, length)
        } else {
            // fill 0
            System.arraycopy(src, 0, result, length - src.size, src.size)
        }
        return result
    }
}
