package expo.modules.fitbookcrypto

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.testing.WorkManagerTestInitHelper.ExecutorsMode
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example host: does the app's part for this module under Robolectric, where the app's
 * JavaScript and the Expo runtime cannot run. It is no test, and plain `mvn test` leaves it out:
 * `mvn -q test -Dtest=ExampleHost -Dcalls=FILE` runs the calls in FILE, one JSON array a line
 * (the function's name, then its arguments as strings), and prints what each resolved to.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val calls = File(System.getProperty("calls") ?: throw IllegalArgumentException("Name the calls with -Dcalls=FILE"))
    val context = RuntimeEnvironment.getApplication()
    // Robolectric's device has no ANDROID_ID until one is set, as a real device has one.
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f2b8c41d9e07a36")
    startWorkManager(context)
    val moduleClasses = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val modules = (0 until moduleClasses.length()).map {
      startModule(Class.forName(moduleClasses.getString(it)).getDeclaredConstructor().newInstance() as Module, context)
    }

    calls.readLines().filter { it.isNotBlank() }.forEach { line ->
      val call = JSONArray(line)
      val name = call.getString(0)
      val args = (1 until call.length()).map { call.getString(it) }
      val outcome = try {
        "resolved: " + (modules.firstOrNull { name in it.functions } ?: modules.first()).call(name, *args.toTypedArray())
      } catch (error: Throwable) {
        "failed: $error"
      }
      println("$name(${args.joinToString()})\n  $outcome")
      runQueuedWork(context)
    }
    modules.forEach { it.onDestroy() }
  }

  companion object {
    fun startModule(module: Module, context: Context): ModuleDefinitionData =
      module.apply { appContext = AppContext(context) }.definition()

    // Its other executor modes deadlock on the worker's setForegroundAsync(…).get().
    fun startWorkManager(context: Context) =
      WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build(), ExecutorsMode.PRESERVE_EXECUTORS)

    /** Lets each queued work run once, as on a device with a network, and waits for its outcome. */
    fun runQueuedWork(context: Context) {
      val workManager = WorkManager.getInstance(context)
      val queued = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
      val deadline = System.currentTimeMillis() + 60_000
      while (true) {
        // A work has run once when it has finished, or is queued again with one more attempt.
        val waiting = queued.filter { before ->
          val now = workManager.getWorkInfoById(before.id).get()!!
          !now.state.isFinished && (now.state != WorkInfo.State.ENQUEUED || now.runAttemptCount == before.runAttemptCount)
        }
        if (waiting.isEmpty()) return
        check(System.currentTimeMillis() < deadline) { "Queued work did not finish" }
        // Met again until the work starts: a retried work is scheduled anew a moment after it is queued.
        waiting.forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
      }
    }
  }
}
