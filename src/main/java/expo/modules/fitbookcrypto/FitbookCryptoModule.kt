/*
 * Exposes a native module to JavaScript that reads the device's Android ID, decrypts an AES-GCM
 * encrypted video file off the main thread, and passes background-upload requests to a scheduler
 * and a store. Decryption writes to a temporary file beside the output, which replaces the output
 * only after decryptAesGcmFile returns. On failure, both files are removed rather than left
 * half-written. Each upload function resolves the React context first and throws if it is absent.
 */
package expo.modules.fitbookcrypto

import android.net.Uri
import android.provider.Settings
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject

class FitbookCryptoModule : Module() {
  /**
   * SupervisorJob keeps one failed decryption from cancelling the scope for later calls; OnDestroy
   * cancels the whole scope.
   */
  private val decryptionScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  override fun definition() = ModuleDefinition {
    Name("FitbookCrypto")

    OnDestroy {
      decryptionScope.cancel()
    }

    Function("getDeviceId") {
      val reactContext =
        appContext.reactContext ?: throw IllegalStateException("React context is not available")
      // Settings.Secure.getString returns null when the setting is absent, and that null is passed
      // back unchanged.
      Settings.Secure.getString(reactContext.contentResolver, Settings.Secure.ANDROID_ID)
    }

    AsyncFunction("decryptVideo") { inputUri: String,
                                    outputUri: String,
                                    keyBase64: String,
                                    ivBase64: String ->
      val inputFile = inputUri.fileFromUri()
      val outputFile = outputUri.fileFromUri()
      // For example, "movie.mp4" decrypts into "movie.mp4.decrypting" in the same directory, so
      // the later renameTo stays within one directory.
      val temporaryFile = File(outputFile.parentFile, "${outputFile.name}.decrypting")
      val key = Base64.decode(keyBase64, Base64.DEFAULT)
      val iv = Base64.decode(ivBase64, Base64.DEFAULT)

      // Base64.decode throws on malformed input before these size checks run.
      require(key.size == 32) { "AES-256-GCM requires a 32-byte key" }
      require(iv.size == 12) { "AES-GCM requires the documented 12-byte nonce" }
      require(inputFile.isFile) { "Encrypted video does not exist" }

      outputFile.parentFile?.mkdirs()
      // Removes a temporary file left by an earlier interrupted run.
      temporaryFile.delete()

      try {
        decryptAesGcmFile(
          encryptedFile = inputFile,
          temporaryFile = temporaryFile,
          key = key,
          nonce = iv
        )
        // An existing output is deleted first, because renameTo can fail when the target already
        // exists.
        if (outputFile.exists() && !outputFile.delete()) {
          throw IllegalStateException("Could not replace decrypted video")
        }
        if (!temporaryFile.renameTo(outputFile)) {
          throw IllegalStateException("Could not finalize decrypted video")
        }
      } catch (error: Throwable) {
        temporaryFile.delete()
        // Any previously decrypted copy at this path is also removed, so a failed call leaves no
        // output at all.
        outputFile.delete()
        throw error
      } finally {
        // The decoded key and IV bytes are zeroed on both success and failure.
        key.fill(0)
        iv.fill(0)
      }

      // Resolves with the caller's URI string unchanged.
      outputUri
    }.runOnQueue(decryptionScope)

    AsyncFunction("enqueueBackgroundUpload") {
      uploadId: String,
      endpoint: String,
      relativePath: String,
      method: String,
      contentType: String,
      optionsJson: String,
      taskTag: String ->
      val reactContext =
        appContext.reactContext ?: throw IllegalStateException("React context is not available")
      BackgroundUploadScheduler.enqueue(
        context = reactContext,
        uploadId = uploadId,
        endpoint = endpoint,
        relativePath = relativePath,
        method = method,
        contentType = contentType,
        options = JSONObject(optionsJson),
        taskTag = taskTag
      )
    }

    AsyncFunction("getBackgroundUpload") { uploadId: String ->
      val reactContext =
        appContext.reactContext ?: throw IllegalStateException("React context is not available")
      // Resolves to null when the store has no record for this id.
      BackgroundUploadStore(reactContext).get(uploadId)?.toString()
    }

    AsyncFunction("listBackgroundUploads") {
      val reactContext =
        appContext.reactContext ?: throw IllegalStateException("React context is not available")
      BackgroundUploadStore(reactContext).list().toString()
    }

    AsyncFunction("cancelBackgroundUpload") { uploadId: String ->
      val reactContext =
        appContext.reactContext ?: throw IllegalStateException("React context is not available")
      BackgroundUploadScheduler.cancel(reactContext, uploadId)
    }

    AsyncFunction("acknowledgeBackgroundUpload") { uploadId: String ->
      val reactContext =
        appContext.reactContext ?: throw IllegalStateException("React context is not available")
      BackgroundUploadStore(reactContext).update(
        uploadId = uploadId,
        updates = mapOf("acknowledged" to true)
      )
    }
  }

  private fun String.fileFromUri(): File {
    val uri = Uri.parse(this)
    require(uri.scheme == null || uri.scheme == "file") {
      "Only app-private file URIs are supported"
    }
    return File(uri.path ?: this)
  }
}
