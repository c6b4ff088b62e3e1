/*
 * The start command (the host's part only; no test runs it): boots the app under Robolectric as
 * Android would, MainApplication from the manifest and MainActivity launched and resumed, then
 * plays the JavaScript side and the device from a script, one line at a time, printing a line for
 * each result. Its vocabulary is in the README and shared/JOBS.md ("The start command").
 *   mvn -q -B test-compile exec:java -Dscript=FILE      (standard input when FILE is left out)
 */
package com.mivemex

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import android.os.Looper
import android.provider.CalendarContract
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.android.providers.calendar.CalendarProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaMethodWrapper
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Plays a script against the app running under Robolectric, keeping the activity stack, the
 * answers still awaited and the intents sent to other apps from one line to the next; after every
 * line, settle drains the main looper, retires finishing activities, launches started ones and
 * prints each answer that has settled.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * Controllers of this app's activities, bottom first; launch pushes onto the end, while a
   * singleTask relaunch, an update and reapFinished take them off.
   */
  private val stack = ArrayList<ActivityController<out Activity>>()
  /**
   * Each Promise or Callback handed to a method, with the method's name; it stays here while its
   * toString is "pending".
   */
  private val pending = ArrayList<Pair<String, Any>>()
  private val sent = ArrayList<String>()
  /**
   * Settle rounds each finishing activity has been seen for; at a count above 8 it is destroyed.
   */
  private val finishing = HashMap<ActivityController<out Activity>, Int>()
  /**
   * The resumed activity, or null between pausing one and resuming the next.
   */
  private var current: ActivityController<out Activity>? = null
  /**
   * Pending answers already reported as pending; neither answer type overrides equals, so each one
   * is reported as pending only once.
   */
  private val announced = HashSet<Any>()

  @Test
  fun play() {
    // Registered before the app starts, so the app's calendar queries reach the stub provider.
    Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    startInstalledApk()
    settle()
    // Set by main from its first argument; a blank value reads standard input.
    val script = System.getProperty("mivemex.script")
    val reader = if (script.isNullOrBlank()) System.`in`.bufferedReader() else File(script).bufferedReader()
    reader.forEachLine { raw ->
      val line = raw.trim().replace("{files}", app.filesDir.path)
      if (line.isEmpty() || line.startsWith("#")) return@forEachLine
      println("> $line")
      try {
        play(line)
      } catch (e: Throwable) {
        println("error ${(e.cause ?: e)}")
      }
      settle()
    }
  }

  private fun play(line: String) {
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    // For example, "sim 46001 Name" gives word sim and args [46001, Name].
    val args = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
    when (word) {
      "constants" -> println(JSONObject((module(rest) as ReactContextBaseJavaModule).constants as Map<*, *>))
      "grant" -> shadowOf(app).grantPermissions(*args.toTypedArray())
      "install" -> shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = rest
        applicationInfo = ApplicationInfo().apply { packageName = rest }
      })
      "sim" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).run {
        setSimOperator(args[0])
        setSimOperatorName(args.getOrElse(1) { "" })
      }
      "click" -> click(rest)
      "back" -> frontDialog()?.onBackPressed() ?: current!!.get().onBackPressed()
      "start" -> launch(Intent().setClassName(app, args[0]).apply {
        // The JSON after the class name gives the extras, e.g. {"a":1,"b":true}; a value other
        // than a Boolean or an Int, such as a Long or a nested object, is put as its string.
        val extras = JSONObject(rest.substringAfter(' ', "{}"))
        for (key in extras.keys()) when (val value = extras.get(key)) {
          is Boolean -> putExtra(key, value)
          is Int -> putExtra(key, value)
          else -> putExtra(key, value.toString())
        }
      })
      "update" -> {
        current?.pause()
        current = null
        // Every activity is stopped and destroyed, top first, and the app is then started again as
        // freshly installed.
        while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).stop().destroy()
        finishing.clear()
        startInstalledApk()
      }
      "state" -> state()
      else -> call(word, rest)
    }
  }

  /**
   * Starts the app as a freshly installed APK: a nonzero lastUpdateTime of now (Robolectric's is 0),
   * which MainApplication.onCreate reads, then MainActivity launched.
   */
  private fun startInstalledApk() {
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = System.currentTimeMillis()
    app.onCreate()
    launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
  }

  private fun module(name: String) = (app as ReactApplication).reactHost.nativeModules[name] ?: error("no module $name")

  private fun call(name: String, rest: String) {
    // The name is Module.method, e.g. a module name followed by a dot and one of its callable
    // methods.
    val method = JavaMethodWrapper.find(module(name.substringBefore('.')), name.substringAfter('.')) ?: error("no method $name")
    val args = JSONArray()
    val tokener = JSONTokener(rest)
    // The rest of the line is read as whitespace-separated JSON values, so "abc" 3 {"k":true}
    // gives three arguments.
    while (tokener.more()) args.put(tokener.nextValue())
    val answers = method.invoke(args)
    // A method with no Promise or Callback parameter has answered once it returns; otherwise its
    // answers wait for settle.
    if (answers.isEmpty()) println("returned") else answers.forEach { pending.add(name to it) }
  }

  /** Lets the main thread and background work settle, then reports answers and started intents. */
  private fun settle() {
    for (round in 0 until 60) {
      // Each round advances the main looper 50 ms and sleeps 15 ms so that background threads can
      // progress.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      Thread.sleep(15)
      reapFinished()
      // Started activities are taken one at a time until none is left.
      while (true) launch(shadowOf(app).nextStartedActivity ?: break)
      val settled = pending.filter { it.second.toString() != "pending" }
      settled.forEach { println("${it.first}: ${it.second}") }
      pending.removeAll(settled)
      // At least 7 rounds run; after that, rounds stop early once nothing is pending or finishing,
      // and 60 rounds is the limit.
      if (round >= 6 && pending.isEmpty() && finishing.isEmpty()) break
    }
    // An answer still unsettled is reported as pending once; a later settle prints its result when
    // it arrives.
    pending.filter { announced.add(it.second) }.forEach { println("${it.first}: pending") }
  }

  private fun launch(intent: Intent) {
    val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
    // An intent that no activity resolves, or that resolves to another package, is only recorded.
    if (info == null || info.packageName != app.packageName) {
      val described = describe(intent)
      sent.add(described)
      println("intent to other app: $described")
      return
    }
    val type = Class.forName(info.name).asSubclass(Activity::class.java)
    val existing = stack.indexOfFirst { it.get().javaClass == type }
    current?.pause()
    // A singleTask activity already on the stack has every activity above it destroyed and gets
    // the intent through onNewIntent; every other launch mode builds a new instance.
    if (existing >= 0 && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
      while (stack.size > existing + 1) stack.removeAt(stack.size - 1).stop().destroy()
      current = stack.last().newIntent(intent).resume()
    } else {
      current = Robolectric.buildActivity(type, intent).setup().also { stack.add(it) }
    }
  }

  /** A finished activity pauses at once, the one below resumes, and it is destroyed 400 ms later. */
  private fun reapFinished() {
    // The filter copies the list, so removing controllers inside the loop is allowed.
    for (controller in stack.filter { it.get().isFinishing }) {
      if (controller === current) {
        controller.pause()
        current = null
      }
      if (finishing.merge(controller, 1, Int::plus)!! > 8) {
        stack.remove(controller)
        finishing.remove(controller)
        controller.stop().destroy()
      }
    }
    // The topmost activity that is not finishing resumes; if every activity is finishing, current
    // stays null.
    if (current == null) current = stack.lastOrNull { !it.get().isFinishing }?.resume()
  }

  private fun frontDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

  private fun click(target: String) {
    val root = frontDialog()?.window?.decorView ?: current!!.get().window.decorView
    // getIdentifier gives 0 when no id has that name, and the id match is then skipped.
    val id = app.resources.getIdentifier(target, "id", app.packageName)
    val views = all(root).filter { it.isShown }
    // A view is matched first by id, then by exact text, then by text containing the target.
    val view = views.firstOrNull { id != 0 && it.id == id }
      ?: views.firstOrNull { it is TextView && it.text.toString() == target }
      ?: views.firstOrNull { it is TextView && it.text.contains(target) }
      ?: error("no view $target")
    val spans = ((view as? TextView)?.text as? Spanned)?.let { text ->
      text.getSpans(0, text.length, ClickableSpan::class.java).filter {
        text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == target
      }
    }
    // A clickable span whose covered text equals the target is clicked in place of its view.
    if (!spans.isNullOrEmpty()) spans[0].onClick(view) else {
      var clickable: View = view
      // Climbs to the nearest clickable ancestor, and fails at the root, whose parent is not a
      // View.
      while (!clickable.isClickable) clickable = clickable.parent as? View ?: error("$target is not clickable")
      clickable.performClick()
    }
    println("clicked $target")
  }

  /**
   * Preorder over the whole tree, hidden views included; callers filter.
   */
  private fun all(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

  private fun state() {
    val front = current?.get()
    println("front ${front?.javaClass?.simpleName} orientation ${front?.requestedOrientation} movedToBack ${front?.let { shadowOf(it).isTaskMovedToBack }}")
    frontDialog()?.let { dialog ->
      val views = all(dialog.window!!.decorView)
      println("dialog " + views.filterIsInstance<TextView>().joinToString(" | ") { it.text } +
        views.filterIsInstance<WebView>().joinToString("") { " web ${shadowOf(it).lastLoadedUrl}" })
    }
    println("intents $sent")
    // Cleared, so each state prints only the intents sent since the previous one.
    sent.clear()
    val shortcuts = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts
    println("pinned " + shortcuts.joinToString { "${it.id} ${it.shortLabel} ${it.intent?.let(::describe)}" })
    println("files " + app.filesDir.walk().filter { it.isFile }.map { it.relativeTo(app.filesDir).path }.sorted().toList())
  }

  /**
   * Action, then package or component class, then data, then the extras sorted by key.
   */
  private fun describe(intent: Intent): String =
    listOfNotNull(intent.action, intent.`package` ?: intent.component?.className, intent.dataString).joinToString(" ") +
      (intent.extras?.let { extras -> " " + extras.keySet().sorted().associateWith { extras.get(it) } } ?: "")

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      // The path goes through a system property because JUnit builds the test instance itself; no
      // argument means standard input.
      System.setProperty("mivemex.script", args.getOrElse(0) { "" })
      val result = JUnitCore.runClasses(AppHost::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
