package expo.modules.fitbookcrypto

import android.content.Context

/**
 * The bearer token of each background upload, kept in private SharedPreferences of its own so it
 * never goes into WorkManager's input data, which WorkManager stores in its database.
 */
internal class BackgroundUploadCredentials(context: Context) {
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  fun read(uploadId: String): String? = preferences.getString(uploadId, null)

  fun write(uploadId: String, token: String) {
    preferences.edit().putString(uploadId, token).commit()
  }

  fun remove(uploadId: String) {
    preferences.edit().remove(uploadId).commit()
  }

  companion object {
    private const val PREFERENCES_NAME = "fitbook-background-upload-credentials"
  }
}
