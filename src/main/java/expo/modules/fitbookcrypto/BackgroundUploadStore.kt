package expo.modules.fitbookcrypto

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The status record of each background upload, one JSON object per upload id, kept in the app's
 * private SharedPreferences so the app's JavaScript can read it after a restart.
 */
internal class BackgroundUploadStore(context: Context) {
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  fun get(uploadId: String): JSONObject? = preferences.getString(uploadId, null)?.let { JSONObject(it) }

  fun list(): JSONArray = JSONArray(preferences.all.values.map { JSONObject(it as String) })

  /** Merges [updates] into the record, starting from `{"id": uploadId}` when there is none. */
  fun update(uploadId: String, updates: Map<String, Any?>) = write(uploadId, updates, replace = false)

  /** Writes a new record in place of any earlier one of the same id. */
  fun replace(uploadId: String, values: Map<String, Any?>) = write(uploadId, values, replace = true)

  private fun write(uploadId: String, values: Map<String, Any?>, replace: Boolean) {
    // The worker's thread and the module's calls may update one record at once, so the
    // read-merge-write holds a lock shared by every instance.
    synchronized(LOCK) {
      val record = (if (replace) null else get(uploadId)) ?: JSONObject().put("id", uploadId)
      values.forEach { (key, value) -> record.put(key, value) }
      preferences.edit().putString(uploadId, record.toString()).commit()
    }
  }

  companion object {
    private const val PREFERENCES_NAME = "fitbook-background-uploads"
    private val LOCK = Any()
  }
}
