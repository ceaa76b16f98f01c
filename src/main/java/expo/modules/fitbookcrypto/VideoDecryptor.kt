package expo.modules.fitbookcrypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

private const val AES_BLOCK_BYTES = 16
private const val GCM_NONCE_BYTES = 12
private const val GCM_TAG_BITS = 128
private const val GCM_TAG_BYTES = 16
private const val STREAM_CHUNK_BYTES = 1048576

/**
 * Decrypts an AES-GCM file (ciphertext followed by a 16-byte tag) into [temporaryFile], one
 * chunk of at most 1 MiB at a time, so the whole video never has to be held in memory. The
 * platform AES engine decrypts the keystream on the calling thread while a dedicated thread
 * absorbs the same ciphertext into GHASH; double-buffered chunks keep the two halves
 * overlapped. The GHASH subkey H = AES_k(0^128) and the tag mask E(k, J0) are taken from the
 * same ECB cipher.
 *
 * Before using the platform provider, a fixed known-answer vector (all-zero key and nonce, one
 * all-zero plaintext block) is verified in memory: the vector must decrypt to zeroes, and a
 * single flipped ciphertext bit must be rejected with an AEADBadTagException. A provider that
 * fails any part of that self-test, or fails with another GeneralSecurityException, falls back
 * to BouncyCastle's GCM engine. An AEADBadTagException is never retried on another engine.
 */
internal fun decryptAesGcmFile(
  encryptedFile: File,
  temporaryFile: File,
  key: ByteArray,
  nonce: ByteArray
) {
  val encryptedLength = encryptedFile.length()
  if (encryptedLength < GCM_TAG_BYTES) {
    throw AEADBadTagException("Encrypted video is shorter than a GCM tag")
  }
  val ciphertextLength = encryptedLength - GCM_TAG_BYTES

  if (platformAesIsTrustworthy) {
    try {
      FileInputStream(encryptedFile).use { input ->
        FileOutputStream(temporaryFile).use { output ->
          decryptWithPlatformAes(input, ciphertextLength, output, key, nonce)
        }
      }
      return
    } catch (error: AEADBadTagException) {
      // AEADBadTagException is itself a GeneralSecurityException, so it is rethrown here before
      // the clause below can catch it and retry on BouncyCastle.
      throw error
    } catch (error: GeneralSecurityException) {
      // The platform engine failed; re-decrypt with BouncyCastle, which overwrites any
      // plaintext already written to the temporary file.
    }
  }

  FileInputStream(encryptedFile).use { input ->
    FileOutputStream(temporaryFile).use { output ->
      decryptWithBouncyCastle(input, output, key, nonce)
    }
  }
}

/**
 * Evaluated once per process, on first use. Kotlin's default lazy is synchronized, so concurrent
 * first callers share one result.
 */
private val platformAesIsTrustworthy: Boolean by lazy { platformAesPassesSelfTest() }

/**
 * Any exception other than the expected tag rejection makes the self-test report false.
 */
private fun platformAesPassesSelfTest(): Boolean = runCatching {
  // AES-256 known-answer vector: all-zero key and 96-bit nonce, one all-zero plaintext block,
  // followed by its tag. This exercises block encryption, CTR counter construction, tag
  // computation and the GCM length block exactly as real video decryption does.
  val zeroKey = ByteArray(32)
  val vectorNonce = ByteArray(GCM_NONCE_BYTES)
  val expected = hexToBytes("cea7403d4d606b6e074ec5d3baf39d18d0d1c8a799996bf0265b98b5d48ab919")
  val expectedPlaintext = ByteArray(AES_BLOCK_BYTES)
  val output = ByteArrayOutputStream()
  // The vector is 16 ciphertext bytes followed by the 16-byte tag, so the ciphertext length is one
  // block.
  decryptWithPlatformAes(ByteArrayInputStream(expected), AES_BLOCK_BYTES.toLong(), output, zeroKey, vectorNonce)

  // Tampering with a single ciphertext bit must be rejected.
  val tampered = expected.copyOf()
  tampered[0] = (tampered[0].toInt() xor 0x01).toByte()
  try {
    decryptWithPlatformAes(ByteArrayInputStream(tampered), AES_BLOCK_BYTES.toLong(), ByteArrayOutputStream(), zeroKey, vectorNonce)
    false
  } catch (error: AEADBadTagException) {
    // The untampered vector must have decrypted to the expected plaintext.
    output.toByteArray().contentEquals(expectedPlaintext)
  }
}.getOrDefault(false)

private fun decryptWithPlatformAes(
  input: InputStream,
  ciphertextLength: Long,
  output: OutputStream,
  key: ByteArray,
  nonce: ByteArray
) {
  val aesKey = SecretKeySpec(key, "AES")
  val j0 = ByteArray(AES_BLOCK_BYTES)
  System.arraycopy(nonce, 0, j0, 0, GCM_NONCE_BYTES)
  j0[AES_BLOCK_BYTES - 1] = 2 // inc32(J0): the first counter block used for CTR

  val keystream = Cipher.getInstance("AES/CTR/NoPadding")
  keystream.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(j0))
  val block = Cipher.getInstance("AES/ECB/NoPadding")
  block.init(Cipher.ENCRYPT_MODE, aesKey)
  val hashSubkey = block.doFinal(ByteArray(AES_BLOCK_BYTES)) // H = E(k, 0^128)
  j0[AES_BLOCK_BYTES - 1] = 1 // restore J0; its encryption masks the GHASH tag
  val tagMask = block.doFinal(j0)

  val chunkSize = if (ciphertextLength >= STREAM_CHUNK_BYTES) {
    STREAM_CHUNK_BYTES
  } else {
    // Small inputs get one chunk rounded up to whole blocks. For example, 1000 bytes gives 1008,
    // and 0 bytes gives 16, so the buffers are never empty. Chunks are always a multiple of 16, so
    // every GHash update but the last holds only whole blocks.
    maxOf(AES_BLOCK_BYTES.toLong(), (ciphertextLength + AES_BLOCK_BYTES - 1) / AES_BLOCK_BYTES * AES_BLOCK_BYTES).toInt()
  }
  val hash = GHash(hashSubkey)
  // Only start the hashing thread when the ciphertext spans more than one chunk.
  val hasher: ExecutorService? = if (ciphertextLength > chunkSize) {
    Executors.newSingleThreadExecutor { task -> Thread(task, "fitbook-ghash") }
  } else {
    null
  }
  try {
    // Double buffering: while the hasher absorbs one buffer into GHASH, the calling thread
    // fills and decrypts the other. The same buffers are reused for every chunk.
    val buffers = arrayOf(ByteArray(chunkSize), ByteArray(chunkSize))
    // One extra block of room in case update returns more bytes than it was given in that call.
    val decryptedChunk = ByteArray(chunkSize + AES_BLOCK_BYTES)
    var bufferIndex = 0
    var pendingHash: Future<*>? = null
    var remaining = ciphertextLength
    while (remaining > 0) {
      val buffer = buffers[bufferIndex]
      bufferIndex = bufferIndex xor 1
      pendingHash?.let { awaitHash(it) } // this buffer's previous contents are fully hashed
      val length = minOf(remaining, chunkSize.toLong()).toInt()
      input.readFully(buffer, length)
      remaining -= length
      // The task captures this iteration's buffer and length. The buffer is not refilled until the
      // awaitHash two iterations later, and CTR decryption below only reads it, so both threads
      // can share it.
      pendingHash = hasher?.submit { hash.update(buffer, length) } ?: run {
        hash.update(buffer, length)
        null
      }
      val produced = keystream.update(buffer, 0, length, decryptedChunk, 0)
      if (produced > 0) {
        output.write(decryptedChunk, 0, produced)
      }
    }
    // Waiting on the Future also makes the hasher thread's writes to hash visible here before
    // digest() reads its state.
    pendingHash?.let { awaitHash(it) }
    val finalProduced = keystream.doFinal(decryptedChunk, 0)
    if (finalProduced > 0) {
      output.write(decryptedChunk, 0, finalProduced)
    }

    val expectedTag = ByteArray(GCM_TAG_BYTES)
    // After exactly ciphertextLength bytes, the stream is positioned at the tag.
    input.readFully(expectedTag, GCM_TAG_BYTES)
    val tag = hash.digest()
    for (i in tag.indices) {
      tag[i] = (tag[i].toInt() xor tagMask[i].toInt()).toByte()
    }
    // Constant-time comparison.
    if (!MessageDigest.isEqual(tag, expectedTag)) {
      throw AEADBadTagException("Encrypted video failed its integrity check")
    }
  } finally {
    // shutdownNow also interrupts a hash still running when an exception leaves the loop early.
    hasher?.shutdownNow()
  }
}

private fun awaitHash(pending: Future<*>) {
  try {
    pending.get()
  } catch (error: ExecutionException) {
    // Unwraps the failure so the hashing thread's own exception reaches the caller.
    throw error.cause ?: error
  }
}

private fun decryptWithBouncyCastle(
  input: InputStream,
  output: OutputStream,
  key: ByteArray,
  nonce: ByteArray
) {
  val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
  cipher.init(false, AEADParameters(KeyParameter(key), GCM_TAG_BITS, nonce))

  // The whole file, tag included, is fed in. GCMBlockCipher holds back the last 16 bytes as the
  // tag and checks them in doFinal.
  val encryptedChunk = ByteArray(STREAM_CHUNK_BYTES)
  val decryptedChunk = ByteArray(STREAM_CHUNK_BYTES + AES_BLOCK_BYTES)
  while (true) {
    val read = input.read(encryptedChunk)
    if (read < 0) {
      break
    }
    val produced = cipher.processBytes(encryptedChunk, 0, read, decryptedChunk, 0)
    if (produced > 0) {
      output.write(decryptedChunk, 0, produced)
    }
  }

  try {
    val finalProduced = cipher.doFinal(decryptedChunk, 0)
    if (finalProduced > 0) {
      output.write(decryptedChunk, 0, finalProduced)
    }
  } catch (error: InvalidCipherTextException) {
    // Mapped to AEADBadTagException so callers see the same failure type from either engine.
    throw AEADBadTagException("Encrypted video failed its integrity check")
  }
}

private fun InputStream.readFully(buffer: ByteArray, length: Int) {
  var offset = 0
  // read may return fewer bytes than asked. A premature end raises EOFException, which is not a
  // GeneralSecurityException and so does not trigger the fallback.
  while (offset < length) {
    val read = read(buffer, offset, length - offset)
    if (read < 0) {
      throw EOFException("Encrypted video ended before its declared length")
    }
    offset += read
  }
}

private fun hexToBytes(value: String): ByteArray =
  ByteArray(value.length / 2) { index ->
    value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
  }
