/*
 * Derives a 32-byte key from email and password with a hand-written PBKDF2-HMAC-SHA256. It seals
 * and opens text with AES-GCM, storing the nonce ahead of the ciphertext and tag in one base64
 * string. A second, one-round PBKDF2 over the key yields the login secret.
 */
package com.qualavia.midoo.net

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 剪贴板漫游端到端加密。
 * 密钥 = PBKDF2-HMAC-SHA256(pwd, salt="midoo-clip-v1:"+小写邮箱,
 * 10万轮, 32B)；封装 = AES-GCM；载荷 = base64(12B随机nonce + 密文 + 16B标签)。
 */
object CloudCrypto {

    const val ROUNDS = 100_000
    const val KEY_LENGTH = 32
    private const val NONCE_LENGTH = 12
    private const val TAG_BITS = 128

    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun deriveKey(email: String, password: String): ByteArray {
        // Lowercasing the email means differently cased spellings of one address derive the same
        // key.
        val salt = ("midoo-clip-v1:" + email.lowercase()).toByteArray(Charsets.UTF_8)
        return pbkdf2SHA256(password.toByteArray(Charsets.UTF_8), salt, ROUNDS, KEY_LENGTH)
    }

    /**
     * 登录凭据 = base64(PBKDF2-HMAC-SHA256(云密钥, "midoo-auth-v1", 1轮, 32B))：服务器只收到它，
     * 由它推不出云密钥，也推不出密码。
     */
    fun loginSecret(key: ByteArray): String =
        Base64.getEncoder().encodeToString(pbkdf2SHA256(key, "midoo-auth-v1".toByteArray(Charsets.UTF_8), 1, KEY_LENGTH))

    /** PBKDF2-HMAC-SHA256，密码为字节 */
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun pbkdf2SHA256(password: ByteArray, salt: ByteArray, rounds: Int, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(if (password.isEmpty()) ByteArray(1) else password, "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var block = 1
        // Each block yields 32 bytes, so a 32-byte key needs one block. A 40-byte request would
        // run two blocks and cut the 64 bytes to 40.
        while (out.size() < length) {
            mac.update(salt)
            mac.update(byteArrayOf((block ushr 24).toByte(), (block ushr 16).toByte(),
                                   (block ushr 8).toByte(), block.toByte()))
            var u = mac.doFinal()
            val t = u.copyOf()
            // maxOf keeps at least one iteration, so rounds of 0 behave like 1.
            for (i in 1 until maxOf(rounds, 1)) {
                // Mac.doFinal resets the MAC, so the same instance serves each chained iteration
                // and the next block.
                u = mac.doFinal(u)
                for (j in t.indices) t[j] = (t[j].toInt() xor u[j].toInt()).toByte()
            }
            out.write(t)
            block++
        }
        return out.toByteArray().copyOf(length)
    }

    /** 封装：base64(nonce || ciphertext || tag)。nonce 可传入，缺省随机 */
    fun seal(text: String, key: ByteArray, nonce: ByteArray? = null): String? = try {
        val n = nonce ?: ByteArray(NONCE_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, n))
        // GCM's doFinal appends the 16-byte tag, so the output holds nonce, ciphertext and tag in
        // that order.
        Base64.getEncoder().encodeToString(n + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    } catch (e: Exception) { null }

    /** 解封：base64 → nonce(12) → 密文+标签；任何校验失败返回 null */
    fun open(b64: String, key: ByteArray): String? = try {
        val box = Base64.getDecoder().decode(b64)
        // Anything shorter than 12 + 16 = 28 bytes cannot hold both a nonce and a tag.
        if (box.size < NONCE_LENGTH + TAG_BITS / 8) {
            null
        } else {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                        GCMParameterSpec(TAG_BITS, box, 0, NONCE_LENGTH))
            // A wrong key or altered data fails tag verification and, like bad base64, throws into
            // the catch that returns null.
            String(cipher.doFinal(box, NONCE_LENGTH, box.size - NONCE_LENGTH), Charsets.UTF_8)
        }
    } catch (e: Exception) { null }
}
