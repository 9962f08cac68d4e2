package app.images

import java.security.MessageDigest

/**
 * Hashes the password typed in the link form, so only the hash is sent to the server.
 */
object PasswordHasher {
    /** SHA-256 of the UTF-8 bytes, as lowercase hex. */
    fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
}
