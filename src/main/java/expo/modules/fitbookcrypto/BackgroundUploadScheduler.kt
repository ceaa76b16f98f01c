package expo.modules.fitbookcrypto

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject

internal object BackgroundUploadScheduler {
  fun enqueue(
    context: Context,
    uploadId: String,
    endpoint: String,
    relativePath: String,
    method: String,
    contentType: String,
    options: JSONObject,
    taskTag: String,
  ) {
    // BackgroundUploadWorker only sends a multipart/form-data POST.
    require(method.equals("POST", ignoreCase = true)) { "Background uploads only support POST" }
    require(contentType.equals("multipart/form-data", ignoreCase = true)) {
      "Background uploads only support multipart/form-data"
    }
    val fileName = options.optString("fileName").ifBlank { null }
    val input = Data.Builder()
      .putString(BackgroundUploadWorker.KEY_ID, uploadId)
      .putString(BackgroundUploadWorker.KEY_URL, endpoint.trimEnd('/') + "/" + relativePath.trimStart('/'))
      .putString(BackgroundUploadWorker.KEY_FILE_URI, options.getString("fileUri"))
      .putString(BackgroundUploadWorker.KEY_FILE_NAME, fileName)
      .putString(BackgroundUploadWorker.KEY_MIME_TYPE, options.optString("mimeType"))
      .putString(BackgroundUploadWorker.KEY_FILE_FIELD, options.getString("fileField"))
      .putString(BackgroundUploadWorker.KEY_FIELDS_JSON, (options.optJSONObject("fields") ?: JSONObject()).toString())
      .build()
    val request = OneTimeWorkRequest.Builder(BackgroundUploadWorker::class.java)
      .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .addTag(taskTag)
      .setInputData(input)
      .build()

    BackgroundUploadCredentials(context).write(uploadId, options.optString("token"))
    BackgroundUploadStore(context).replace(
      uploadId,
      mapOf("state" to "queued", "progress" to 0, "fileName" to fileName),
    )
    WorkManager.getInstance(context).enqueueUniqueWork(uploadId, ExistingWorkPolicy.REPLACE, request)
  }

  fun cancel(context: Context, uploadId: String) {
    // Recorded first: the worker keeps a recorded "cancelled" when it is stopped.
    BackgroundUploadStore(context).update(uploadId, mapOf("state" to "cancelled"))
    BackgroundUploadCredentials(context).remove(uploadId)
    WorkManager.getInstance(context).cancelUniqueWork(uploadId)
  }
}
