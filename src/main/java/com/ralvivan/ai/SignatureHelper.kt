/*
 * Produces a lowercase hex SHA-256 fingerprint of the app's first signing certificate, reading it
 * through the API suited to the device's SDK level. Any exception yields null instead of
 * propagating.
 */
package com.ralvivan.ai

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

object SignatureHelper {
    fun getSignatureHash(context: Context): String? {
        try {
            val info: PackageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                if (Build.VERSION.SDK_INT >= 28)
                    PackageManager.GET_SIGNING_CERTIFICATES
                else
                    PackageManager.GET_SIGNATURES
            )

            // From API 28, signingInfo is read instead of the deprecated signatures array. Both
            // are nullable, hence the null-safe reads.
            val signatures = if (Build.VERSION.SDK_INT >= 28) {
                info.signingInfo?.signingCertificateHistory
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }

            val md = MessageDigest.getInstance("SHA-256")
            // With no certificates, nothing is fed to the digest, so the hash of empty input is
            // returned rather than null.
            if (!signatures.isNullOrEmpty()) {
                md.update(signatures[0].toByteArray())
            }
            return bytesToHex(md.digest())
        } catch (e: Exception) {
            return null
        }
    }

    private fun bytesToHex(bytes: ByteArray): String {
        // Each byte gives two characters, so the 32-byte SHA-256 digest becomes 64 characters.
        val hexChars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            // Masking with 0xFF turns the signed byte into 0..255. For 0xAB (-85), v is 171; v
            // ushr 4 gives 10, which maps to "a", and v and 0x0F gives 11, which maps to "b".
            val v = bytes[i].toInt() and 0xFF
            hexChars[i * 2] = "0123456789abcdef"[v ushr 4]
            hexChars[i * 2 + 1] = "0123456789abcdef"[v and 0x0F]
        }
        return String(hexChars)
    }
}
