package expo.modules.fitbookcrypto

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executor
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundUploadTest {
  private val context = RuntimeEnvironment.getApplication()
  private val module = ExampleHost.startModule(FitbookCryptoModule(), context)
  private val requests = CopyOnWriteArrayList<String>()
  private var status = 200
  private var responseBody = """{"url":"https://cdn.example/clip.mp4"}"""
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  @Before
  fun setUp() {
    ExampleHost.startWorkManager(context)
    server.createContext("/") { exchange ->
      // Kept as one string: the method, path and bearer header, then the body.
      val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
      requests += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Authorization")}\n$body"
      val bytes = responseBody.toByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  @After
  fun tearDown() = server.stop(0)

  private fun enqueue(uploadId: String, token: String = "secret-token", method: String = "POST") {
    val file = File(context.cacheDir, "clip.mp4").apply { writeText("clip bytes") }
    val options = JSONObject()
      .put("fileUri", Uri.fromFile(file).toString())
      .put("fileName", "clip.mp4")
      .put("mimeType", "video/mp4")
      .put("fileField", "video")
      .put("fields", JSONObject().put("courseId", "42"))
      .put("token", token)
    val endpoint = "http://127.0.0.1:${server.address.port}/api/"
    module.call("enqueueBackgroundUpload", uploadId, endpoint, "/uploads", method, "multipart/form-data", options.toString(), "uploads")
  }

  private fun record(uploadId: String) = JSONObject(module.call("getBackgroundUpload", uploadId) as String)

  @Test
  fun uploadsAFileInTheBackgroundAndKeepsItsRecord() {
    enqueue("upload-1")
    ExampleHost.runQueuedWork(context)

    assertEquals(1, requests.size)
    val request = requests[0]
    assertTrue(request, request.startsWith("POST /api/uploads Bearer secret-token\n"))
    assertTrue(request, request.contains("name=\"courseId\"\r\n\r\n42\r\n"))
    assertTrue(
      request,
      request.contains("name=\"video\"; filename=\"clip.mp4\"\r\nContent-Type: video/mp4\r\n\r\nclip bytes\r\n--"),
    )
    val uploaded = record("upload-1")
    assertEquals("succeeded", uploaded.getString("state"))
    assertEquals(100, uploaded.getInt("progress"))
    assertEquals(200, uploaded.getInt("httpStatus"))
    assertEquals(responseBody, uploaded.getString("responseBody"))
    val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    assertTrue(notifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "clip.mp4" })

    assertNull(module.call("getBackgroundUpload", "unknown"))
    assertEquals("upload-1", JSONArray(module.call("listBackgroundUploads") as String).getJSONObject(0).getString("id"))
    module.call("acknowledgeBackgroundUpload", "upload-1")
    val acknowledged = record("upload-1")
    assertTrue(acknowledged.getBoolean("acknowledged"))
    assertEquals("succeeded", acknowledged.getString("state"))
  }

  @Test
  fun cancelBackgroundUploadCancelsQueuedWork() {
    enqueue("upload-2")
    module.call("cancelBackgroundUpload", "upload-2")

    assertEquals("cancelled", record("upload-2").getString("state"))
    val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("upload-2").get().single()
    assertEquals(WorkInfo.State.CANCELLED, work.state)
    assertNull(BackgroundUploadCredentials(context).read("upload-2"))
  }

  @Test
  fun failsAtOnceWithoutATokenOnAClientErrorAndForAnotherMethod() {
    enqueue("no-token", token = "")
    ExampleHost.runQueuedWork(context)
    assertEquals("failed", record("no-token").getString("state"))
    assertEquals(401, record("no-token").getInt("httpStatus"))
    assertTrue(requests.isEmpty())

    status = 404
    responseBody = "Course not found"
    enqueue("not-found")
    ExampleHost.runQueuedWork(context)
    assertEquals("failed", record("not-found").getString("state"))
    assertEquals("Course not found", record("not-found").getString("error"))
    assertEquals(1, requests.size)

    assertThrows(IllegalArgumentException::class.java) { enqueue("put", method = "PUT") }
    assertNull(module.call("getBackgroundUpload", "put"))
  }

  @Test
  fun retriesServerErrorsAndFailsOnTheFifthTry() {
    status = 500
    enqueue("server-error")
    repeat(4) {
      ExampleHost.runQueuedWork(context)
      assertEquals("queued", record("server-error").getString("state"))
    }
    ExampleHost.runQueuedWork(context)
    assertEquals("failed", record("server-error").getString("state"))
    assertEquals(500, record("server-error").getInt("httpStatus"))
    assertEquals(5, requests.size)
  }

  @Test
  fun aRefusedForegroundStartRetriesThenFailsAndDropsTheToken() {
    enqueue("refused")
    // The system refuses a foreground service to an app in the background.
    val refusing = ForegroundUpdater { _, _, _ ->
      SettableFuture.create<Void>().apply { setException(ForegroundServiceStartNotAllowedException("in background")) }
    }
    fun run(attempt: Int) = TestWorkerBuilder.from(context, BackgroundUploadWorker::class.java, Executor { it.run() })
      .setInputData(workDataOf(BackgroundUploadWorker.KEY_ID to "refused"))
      .setRunAttemptCount(attempt)
      .setForegroundUpdater(refusing)
      .build()
      .doWork()

    assertEquals(ListenableWorker.Result.retry(), run(0))
    assertEquals("queued", record("refused").getString("state"))
    assertEquals(ListenableWorker.Result.failure(), run(4))
    assertEquals("failed", record("refused").getString("state"))
    assertNull(BackgroundUploadCredentials(context).read("refused"))
    assertTrue(requests.isEmpty())
  }
}
