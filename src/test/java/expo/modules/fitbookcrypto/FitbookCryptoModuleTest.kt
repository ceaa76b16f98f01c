package expo.modules.fitbookcrypto

import android.net.Uri
import android.provider.Settings
import java.io.File
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FitbookCryptoModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val module = ExampleHost.startModule(FitbookCryptoModule(), context)
  private val key = Random(7).nextBytes(32)
  private val nonce = Random(8).nextBytes(12)
  private val input = File(context.filesDir, "video.enc")
  private val output = File(context.filesDir, "decrypted/video.mp4")
  private val temporary = File(output.path + ".decrypting")

  private fun encrypt(plaintext: ByteArray) {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    input.writeBytes(cipher.doFinal(plaintext))
  }

  private fun decrypt(inputUri: String, outputUri: String, key: ByteArray = this.key, nonce: ByteArray = this.nonce) =
    module.call(
      "decryptVideo",
      inputUri,
      outputUri,
      Base64.getEncoder().encodeToString(key),
      Base64.getEncoder().encodeToString(nonce),
    )

  @Test
  fun getDeviceIdReturnsTheAndroidId() {
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    assertEquals("9774d56d682e549c", module.call("getDeviceId"))
  }

  @Test
  fun decryptVideoWritesThePlaintextToTheOutput() {
    val plaintext = Random(1).nextBytes(1000)
    encrypt(plaintext)
    assertEquals(output.path, decrypt(input.path, output.path))
    assertArrayEquals(plaintext, output.readBytes())
    assertFalse(temporary.exists())
  }

  @Test
  fun decryptVideoStreamsSeveralChunksWithAPartialLastBlock() {
    // Three 1 MiB chunks, so both buffers are reused while the hashing thread runs.
    val plaintext = Random(2).nextBytes(2 * 1024 * 1024 + 5)
    encrypt(plaintext)
    val outputUri = Uri.fromFile(output).toString()
    assertEquals(outputUri, decrypt(Uri.fromFile(input).toString(), outputUri))
    assertArrayEquals(plaintext, output.readBytes())
  }

  @Test
  fun decryptVideoRejectsATamperedFileAndRemovesAnEarlierOutput() {
    encrypt(Random(3).nextBytes(100))
    decrypt(input.path, output.path)
    val tampered = input.readBytes()
    tampered[10] = (tampered[10].toInt() xor 1).toByte()
    input.writeBytes(tampered)

    assertThrows(AEADBadTagException::class.java) { decrypt(input.path, output.path) }
    assertFalse(output.exists())
    assertFalse(temporary.exists())
  }

  @Test
  fun gHashFedInUnevenPiecesGivesTheGcmTag() {
    // A fault here would only show as a silent fall back to BouncyCastle, so GHash is checked alone.
    encrypt(Random(4).nextBytes(100))
    val sealed = input.readBytes()
    val aes = Cipher.getInstance("AES/ECB/NoPadding")
    aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
    val hash = GHash(aes.doFinal(ByteArray(16)))
    listOf(0..5, 5..32, 32..100).forEach { hash.update(sealed.copyOfRange(it.first, it.last), it.last - it.first) }
    val mask = aes.doFinal(nonce + byteArrayOf(0, 0, 0, 1))
    val tag = hash.digest().mapIndexed { i, byte -> (byte.toInt() xor mask[i].toInt()).toByte() }
    assertArrayEquals(sealed.copyOfRange(100, 116), tag.toByteArray())
  }

  @Test
  fun decryptVideoRefusesBadArguments() {
    encrypt(ByteArray(16))
    listOf(
      { decrypt(input.path, output.path, key = ByteArray(16)) },
      { decrypt(input.path, output.path, nonce = ByteArray(8)) },
      { decrypt(File(context.filesDir, "missing.enc").path, output.path) },
      { decrypt("content://media/external/video/media/1", output.path) },
    ).forEach { call -> assertThrows(IllegalArgumentException::class.java) { call() } }
    assertFalse(output.exists())
  }
}
