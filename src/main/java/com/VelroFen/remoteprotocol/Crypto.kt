package com.VelroFen.remoteprotocol

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pairing-code authentication: HMAC-SHA256 under the pairing code, with a
 * session key bound to a salt and MACs truncated to [MAC_BYTES].
 */
object Crypto {
    const val MAC_BYTES = 4
    const val SALT_BYTES = 8

    /** Full HMAC-SHA-256 (32 bytes). */
    fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        // A fresh Mac per call, so concurrent callers never share one.
        val mac = Mac.getInstance("HmacSHA256")
        // HmacSHA256 rejects zero-length keys on some providers — only a
        // degenerate empty code would hit this, but never crash on it.
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(1) else key, "HmacSHA256"))
        return mac.doFinal(data)
    }

    /** Pairing-code bytes → session key, bound to this session's salt. */
    fun deriveKey(code: String, salt: ByteArray): ByteArray =
        hmac(code.toByteArray(Charsets.UTF_8), salt)

    /**
     * MAC over a parameter write: HMAC under the session key over
     * (senderId, seq, control, value), truncated to [MAC_BYTES].
     */
    fun macForSet(
        key: ByteArray,
        senderId: Int,
        seq: Int,
        control: Int,
        value: Int,
    ): ByteArray {
        // senderId and value keep their low 16 bits, seq and control their low 8: value -26
        // becomes FF E6, 3000 becomes 0B B8.
        val data = byteArrayOf(
            (senderId shr 8).toByte(), senderId.toByte(),
            seq.toByte(),
            control.toByte(),
            (value shr 8).toByte(), value.toByte(),
        )
        // First 4 of the 32 HMAC bytes.
        return hmac(key, data).copyOf(MAC_BYTES)
    }

    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        // No early exit; every byte is compared.
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }
}
