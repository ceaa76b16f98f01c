/*
 * Runs one queued multipart file upload as a WorkManager worker that first promotes itself to a
 * foreground service with a progress notification. doWork reads the upload id and file name from
 * the input data and fetches the bearer token stored for that id. It then calls upload, which
 * streams the form fields and then the file over a chunked HTTP POST while writing progress into
 * the status store. The response code picks success, retry or permanent failure, and each final
 * outcome removes the stored credential and posts a separate result notification. The connection
 * field is shared with onStopped, so a stop arriving on another thread can abort a blocked read or
 * write.
 */
package expo.modules.fitbookcrypto

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONObject
import android.content.Context

class BackgroundUploadWorker(
  context: Context,
  parameters: WorkerParameters,
) : Worker(context, parameters) {
  private val statusStore = BackgroundUploadStore(context)
  private val credentialStore = BackgroundUploadCredentials(context)
  /**
   * Volatile because onStopped runs on a different thread from doWork and must see the connection
   * that upload opened.
   */
  @Volatile
  private var connection: HttpURLConnection? = null

  override fun doWork(): Result {
    // Without an id, no status or credential can be addressed, so the work fails at once and is
    // never retried.
    val id = inputData.getString(KEY_ID) ?: return Result.failure()
    val fileName = inputData.getString(KEY_FILE_NAME) ?: "upload"
    return try {
      // Blocks until the worker is promoted to foreground, so the long upload never starts as plain
      // background work. A refused promotion is retried like a network error.
      setForegroundAsync(createForegroundInfo(id, fileName, 0)).get()
      statusStore.update(id, mapOf("state" to "running", "attempt" to runAttemptCount))
      val token = credentialStore.read(id)
      // A missing token cannot be fixed by retrying, so it is reported as a 401 permanent failure.
      if (token.isNullOrBlank()) {
        return permanentFailure(id, 401, "Authentication is no longer available.")
      }

      val response = upload(id, fileName, token)
      when {
        response.code in 200..299 -> {
          credentialStore.remove(id)
          statusStore.update(
            id,
            mapOf(
              "state" to "succeeded",
              "progress" to 100,
              "httpStatus" to response.code,
              "responseBody" to response.body,
            ),
          )
          showTerminalNotification(id, fileName, true)
          Result.success()
        }

        // Timeouts, rate limiting and server errors are retried.
        response.code == 408 ||
          response.code == 425 ||
          response.code == 429 ||
          response.code >= 500 -> {
          // runAttemptCount starts at 0, so with MAX_RETRIES of 4, attempts 0 to 3 may retry and
          // the fifth attempt, count 4, fails for good.
          if (runAttemptCount < MAX_RETRIES) {
            statusStore.update(
              id,
              mapOf(
                "state" to "queued",
                "httpStatus" to response.code,
                "error" to "Temporary server error",
              ),
            )
            Result.retry()
          } else {
            // Falls back to a fixed message when the server sent an empty error body.
            permanentFailure(id, response.code, response.body.ifBlank { "Temporary server error" })
          }
        }

        else -> permanentFailure(id, response.code, response.body)
      }
    } catch (error: Throwable) {
      // A stop usually surfaces here as an exception from the disconnected stream or from the stop
      // check in upload. It always returns retry without checking MAX_RETRIES, and a state already
      // marked cancelled is not overwritten.
      if (isStopped) {
        val current = statusStore.get(id)?.optString("state")
        if (current != "cancelled") {
          statusStore.update(id, mapOf("state" to "queued", "error" to (error.message ?: "Upload interrupted")))
        }
        Result.retry()
      } else if (runAttemptCount < MAX_RETRIES) {
        statusStore.update(id, mapOf("state" to "queued", "error" to (error.message ?: "Network error")))
        Result.retry()
      } else {
        // Status 0 marks a failure that produced no HTTP response.
        permanentFailure(id, 0, error.message ?: "Network error")
      }
    } finally {
      // Runs on every exit path, including the early returns, so the connection is closed and the
      // field cleared before the worker ends.
      connection?.disconnect()
      connection = null
    }
  }

  override fun onStopped() {
    // Disconnecting from this thread makes a blocking write or read in upload throw, which ends
    // doWork through its catch block.
    connection?.disconnect()
    super.onStopped()
  }

  private fun upload(
    id: String,
    fileName: String,
    token: String,
  ): HttpResponse {
    val url = inputData.getString(KEY_URL) ?: throw IllegalStateException("Missing upload URL")
    val uri = Uri.parse(inputData.getString(KEY_FILE_URI) ?: throw IllegalStateException("Missing file URI"))
    val mimeType = inputData.getString(KEY_MIME_TYPE)?.takeIf { it.isNotBlank() }
      ?: "application/octet-stream"
    val fileField = inputData.getString(KEY_FILE_FIELD) ?: throw IllegalStateException("Missing file field")
    val fields = JSONObject(inputData.getString(KEY_FIELDS_JSON) ?: "{}")
    val boundary = "Fitbook-${UUID.randomUUID()}"
    // Returns -1 when the size is unknown, which keeps the reported progress at 0 below.
    val fileLength = getFileLength(uri)
    // Stored in the shared field before any bytes are sent, so onStopped can abort it.
    val request = (URL(url).openConnection() as HttpURLConnection).also { connection = it }

    request.requestMethod = "POST"
    request.connectTimeout = 30_000
    request.readTimeout = 10 * 60 * 1000
    request.doOutput = true
    // Chunked mode lets the body stream without a known total length, because the multipart
    // headers and the file size are never added up.
    request.setChunkedStreamingMode(256 * 1024)
    request.setRequestProperty("Accept", "application/json")
    request.setRequestProperty("Authorization", "Bearer $token")
    request.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

    BufferedOutputStream(request.outputStream, 256 * 1024).use { output ->
      fields.keys().forEach { name ->
        if (!Regex("[A-Za-z0-9_-]+").matches(name)) {
          throw IllegalArgumentException("Invalid multipart field name")
        }
        output.write(bytes("--$boundary\r\n"))
        output.write(bytes("Content-Disposition: form-data; name=\"${escape(name)}\"\r\n\r\n"))
        output.write(bytes(fields.optString(name)))
        output.write(bytes("\r\n"))
      }
      // The file part is written after the text fields, followed only by the closing boundary.
      output.write(bytes("--$boundary\r\n"))
      output.write(
        bytes(
          "Content-Disposition: form-data; name=\"${escape(fileField)}\"; filename=\"${escape(fileName)}\"\r\n",
        ),
      )
      output.write(bytes("Content-Type: $mimeType\r\n\r\n"))

      var uploaded = 0L
      var lastProgress = -1
      openInput(uri).use { input ->
        val buffer = ByteArray(256 * 1024)
        while (true) {
          // Checked between buffers, so a stop request ends the loop even while the connection
          // still accepts data.
          if (isStopped) throw IllegalStateException("Upload cancelled")
          val count = input.read(buffer)
          if (count < 0) break
          output.write(buffer, 0, count)
          uploaded += count
          // Example: 30 MB sent of 120 MB gives 25. The value is capped at 99, so 100 is written
          // only after the server accepts the upload.
          val progress = if (fileLength > 0) {
            ((uploaded * 100.0) / fileLength).roundToInt().coerceIn(0, 99)
          } else {
            0
          }
          // Status and notification are refreshed only when the whole-percent value changes, so at
          // most about 100 times per file.
          if (progress != lastProgress) {
            lastProgress = progress
            statusStore.update(id, mapOf("state" to "running", "progress" to progress))
            // Not awaited, unlike the first promotion in doWork, so a slow notification update
            // does not stall the stream.
            setForegroundAsync(createForegroundInfo(id, fileName, progress))
          }
        }
      }
      output.write(bytes("\r\n--$boundary--\r\n"))
      output.flush()
    }

    // Reading the code blocks for the server's reply for up to the ten-minute read timeout.
    val code = request.responseCode
    // Non-2xx bodies come from errorStream, which may be null; readResponse turns that into an
    // empty string.
    val body = readResponse(if (code in 200..299) request.inputStream else request.errorStream)
    return HttpResponse(code, body)
  }

  private fun openInput(uri: Uri): InputStream =
    when (uri.scheme) {
      ContentResolver.SCHEME_CONTENT -> applicationContext.contentResolver.openInputStream(uri)
      // A URI without a scheme is treated as a plain file path.
      ContentResolver.SCHEME_FILE, null -> FileInputStream(File(uri.path ?: throw IllegalStateException("Invalid file URI")))
      else -> null
    } ?: throw IllegalStateException("Selected file is no longer available")

  private fun getFileLength(uri: Uri): Long =
    when (uri.scheme) {
      ContentResolver.SCHEME_CONTENT -> {
        // A descriptor that cannot tell its size reports UNKNOWN_LENGTH, which is -1 and matches
        // the fallback.
        applicationContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
      }

      ContentResolver.SCHEME_FILE, null -> File(uri.path ?: return -1L).length()
      else -> -1L
    }

  private fun readResponse(stream: InputStream?): String =
    stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()

  /**
   * Shared final-failure path: the credential is dropped, and the message is cut to
   * MAX_ERROR_LENGTH characters before it is stored.
   */
  private fun permanentFailure(id: String, code: Int, message: String): Result {
    credentialStore.remove(id)
    statusStore.update(
      id,
      mapOf(
        "state" to "failed",
        "httpStatus" to code,
        "error" to message.take(MAX_ERROR_LENGTH),
      ),
    )
    // The file name is read again from the input data because callers pass only the id.
    showTerminalNotification(id, inputData.getString(KEY_FILE_NAME) ?: "فایل", false)
    return Result.failure()
  }

  private fun showTerminalNotification(
    id: String,
    fileName: String,
    success: Boolean,
  ) {
    val notifications = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val intent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
    val pendingIntent = intent?.let {
      // The request code comes from the id hash, so each upload keeps its own pending intent, and
      // FLAG_UPDATE_CURRENT refreshes it when it is reused.
      PendingIntent.getActivity(
        applicationContext,
        id.hashCode(),
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
    val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
      .setSmallIcon(applicationContext.applicationInfo.icon)
      .setContentTitle(if (success) "آپلود کامل شد" else "آپلود ناموفق بود")
      .setContentText(fileName)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .build()
    // Differs from the foreground notification id so the result stays visible.
    val notificationId = ((id.hashCode() xor TERMINAL_NOTIFICATION_MASK) and 0x7fff_ffff)
      .takeIf { it != 0 } ?: 1
    notifications.notify(notificationId, notification)
  }

  private fun createForegroundInfo(
    id: String,
    fileName: String,
    progress: Int,
  ): ForegroundInfo {
    val notifications = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists is allowed, so this may run on every progress
      // update.
      notifications.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "آپلود فایل", NotificationManager.IMPORTANCE_LOW),
      )
    }
    val intent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
    val pendingIntent = intent?.let {
      PendingIntent.getActivity(
        applicationContext,
        id.hashCode(),
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
    val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
      .setSmallIcon(applicationContext.applicationInfo.icon)
      .setContentTitle("در حال آپلود")
      .setContentText(fileName)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setProgress(100, progress, progress <= 0)
      .setContentIntent(pendingIntent)
      .build()
    // Masking clears the sign bit so the id is non-negative, and 0 is replaced by 1 because a
    // foreground notification id must not be 0.
    val notificationId = ((id.hashCode() and 0x7fff_ffff).takeIf { it != 0 } ?: 1)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android 10, the foreground service type is passed here as data sync.
      ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(notificationId, notification)
    }
  }

  /**
   * Backslashes are escaped first so the backslashes added for quotes are not doubled. CR and LF
   * are dropped so a value cannot start a new header line.
   */
  private fun escape(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "")

  private fun bytes(value: String): ByteArray = value.toByteArray(StandardCharsets.UTF_8)

  private data class HttpResponse(
    val code: Int,
    val body: String,
  )

  companion object {
    const val KEY_ID = "id"
    const val KEY_URL = "url"
    const val KEY_FILE_URI = "fileUri"
    const val KEY_FILE_NAME = "fileName"
    const val KEY_MIME_TYPE = "mimeType"
    const val KEY_FILE_FIELD = "fileField"
    const val KEY_FIELDS_JSON = "fieldsJson"

    private const val CHANNEL_ID = "fitbook-background-uploads"
    private const val MAX_RETRIES = 4
    private const val MAX_ERROR_LENGTH = 16 * 1024
    // XORed with the id hash so the result notification gets an id different from the foreground
    // one.
    private const val TERMINAL_NOTIFICATION_MASK = 0x0004_f12a
  }
}
