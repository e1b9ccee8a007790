/*
 * Drives MainActivity's channels as Dart would. setUp makes the game folder, installs the Shizuku
 * manager and game packages, starts the server and activity, and collects every pushed status map
 * into states. Each test sends calls through StartExample.call, which idles the main looper for up
 * to ten seconds until an answer arrives. It then checks the answer, the last pushed map, started
 * intents or the files on disk.
 */
import android.content.Intent
import android.net.Uri
import app.graphics.ServiceState
import com.jumang.huazhigou.MainActivity
import com.mathum.gamegraphics.shizuku.UserService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shizuku.server.ShizukuServer

/** Each job through MainActivity and ShizukuBridge, as Dart would call them. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * The same server is handed to startApp, so a test can change how it answers, as
     * deniedPermissionShows does with allow.
     */
    private val server = ShizukuServer("com.jumang.huazhigou")
    private lateinit var made: File
    private lateinit var activity: MainActivity
    private val messenger get() = activity.flutterEngine!!.dartExecutor
    /**
     * Filled by the listener added in setUp; state() reads only the newest entry.
     */
    private val states = mutableListOf<Map<*, *>>()

    @Before
    fun setUp() {
        made = StartExample.makeGameFolder()
        activity = StartExample.startApp(server)
        EventChannel(messenger, "sdhzotz/game_graphics/status").dartListen { states += it as Map<*, *> }
    }

    @After
    fun tearDown() {
        // Disposes the bridge while the activity still exists, then deletes the topmost folder
        // that makeGameFolder created.
        call("dispose")
        made.deleteRecursively()
    }

    private fun call(method: String, packageName: String = "") = StartExample.call(messenger, method, packageName)

    private fun state() = states.last()["state"]

    private fun uninstall(packageName: String) = shadowOf(activity.packageManager).deletePackage(packageName)

    @Test
    fun startCreatesTheBridgeOnTheEngine() {
        assertEquals(setOf("sdhzotz/game_graphics", "sdhzotz/game_graphics/status"), messenger.handlers.keys)
    }

    @Test
    fun statusStreamsAtOnceAndOnChange() {
        // Right after listening, exactly one map has arrived, with these keys in this order. Its
        // state is PermissionRequired: Shizuku is installed and running but not yet granted.
        assertEquals(listOf("state", "installed", "configuredPackages", "ready", "message"), states.single().keys.toList())
        assertEquals("PermissionRequired", state())
        call("connect")
        assertTrue(states.size > 1)
    }

    @Test
    fun refreshCallsAnswerAndPush() {
        // All three names answer true. Together with checkConfigStatus and the first map, they
        // leave at least five entries.
        for (method in listOf("initialize", "init", "refresh")) assertEquals(true, call(method))
        assertEquals(mapOf("status" to "ok"), call("checkConfigStatus"))
        assertTrue(states.size >= 5)
        val pushed = states.size
        // Three seconds of looper time with no call must still bring at least one more push.
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(3))
        assertTrue(states.size > pushed)
    }

    @Test
    fun connectReachesReadyOnceGrantedAndBound() {
        assertEquals(true, call("connect"))
        assertEquals("PermissionRequired", state())
        call("requestPermission")
        val after = states.map { it["state"] }
        // After the grant, the pushed states pass through Connecting before the last Ready. This
        // matches refresh binding first and reporting Ready once onServiceConnected has set
        // userService.
        assertTrue(after.indexOf("Connecting") < after.lastIndexOf("Ready"))
        assertEquals(true, states.last()["ready"])
    }

    @Test
    fun deniedPermissionShows() {
        // With allow false the request still answers true; the denial shows only in the pushed
        // state.
        server.allow = false
        call("connect")
        assertEquals(true, call("requestPermission"))
        assertEquals("PermissionDenied", state())
        assertEquals(false, states.last()["ready"])
    }

    @Test
    fun launchGameRecordsTheLaunch() {
        assertEquals(true, call("launchGame", "com.tencent.tmgp.sgame"))
        assertEquals("com.tencent.tmgp.sgame", shadowOf(activity).nextStartedActivity.`package`)
        assertEquals(listOf("com.tencent.tmgp.sgame"), states.last()["configuredPackages"])
    }

    @Test
    fun resumeGameAppliesThePresetAndLaunches() {
        call("connect")
        call("requestPermission")
        // The answer reports both the preset write and the launch. On disk, UserCustom.ini gains
        // the preset's quality line and EnjoyCJZC.ini starts with the header that ConfigCodec.pack
        // writes.
        assertEquals(mapOf("applied" to true, "launched" to true), call("resumeGame", "com.tencent.tmgp.pubgmhd"))
        assertTrue(File(UserService.USER_CUSTOM).readText().contains("+CVars=r.UserQualitySetting=3"))
        assertTrue(File(UserService.CAPABILITIES).readText().startsWith("[FansSwitcher]"))
        assertEquals("com.tencent.tmgp.pubgmhd", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun errorAnswers() {
        assertTrue((call("resumeGame", "com.tencent.tmgp.pubgmhd") as String).startsWith("error not_ready"))
        call("requestPermission")
        // An unknown package gives invalid_game, and so does the pubgmhd package for launchGame. A
        // known game whose level has no handler gives apply_failed with code 95.
        assertTrue((call("resumeGame", "x.y") as String).startsWith("error invalid_game"))
        assertTrue((call("launchGame", "com.tencent.tmgp.pubgmhd") as String).startsWith("error invalid_game"))
        assertEquals("error apply_failed: 暂不支持修改 原神 的画质 (95)", call("resumeGame", "com.miHoYo.Yuanshen"))
        var done = false
        val pending = object : MethodChannel.Result {
            override fun success(result: Any?) { done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        // This call is left pending without idling the looper, so the next resumeGame finds a job
        // running and gets busy. The loop then idles until the first call completes.
        MethodChannel(messenger, "sdhzotz/game_graphics").dartCall("resumeGame", mapOf("packageName" to "com.tencent.tmgp.pubgmhd"), pending)
        assertTrue((call("resumeGame", "com.tencent.tmgp.pubgmhd") as String).startsWith("error busy"))
        while (!done) shadowOf(activity.mainLooper).idle()
        uninstall("com.tencent.tmgp.sgame")
        assertTrue((call("launchGame", "com.tencent.tmgp.sgame") as String).startsWith("error not_installed"))
        uninstall("com.tencent.tmgp.pubgmhd")
        assertTrue((call("resumeGame", "com.tencent.tmgp.pubgmhd") as String).startsWith("error not_installed"))
    }

    @Test
    fun installShizukuSharesTheApk() {
        assertEquals(mapOf("success" to true), call("installShizuku"))
        val install = shadowOf(activity).nextStartedActivity
        // The APK is shared under the FileProvider authority made of the package name plus
        // .shizuku.apk, at the path copyShizukuApk writes, with read permission granted to the
        // receiver.
        assertEquals("content://com.jumang.huazhigou.shizuku.apk/shizuku/shizuku.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun packageRemovedPushesNotInstalledOverAnyOtherState() {
        call("connect")
        call("requestPermission")
        uninstall("moe.shizuku.privileged.api")
        // The removal broadcast makes the bridge push NotInstalled with ready false, no message
        // and an empty history, though the service had been bound.
        activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:moe.shizuku.privileged.api")))
        shadowOf(activity.mainLooper).idle()
        assertEquals(mapOf("state" to "NotInstalled", "installed" to false, "configuredPackages" to emptyList<String>(), "ready" to false, "message" to null), states.last())
    }

    @Test
    fun disposeTearsDown() {
        call("connect")
        call("requestPermission")
        val pushed = states.size
        // After dispose the method channel answers nothing, so initialize gets notImplemented, no
        // handlers remain and nothing more is pushed.
        assertEquals(true, call("dispose"))
        assertEquals("notImplemented", call("initialize"))
        assertTrue(messenger.handlers.isEmpty())
        assertEquals(pushed, states.size)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", call("setLevel"))
    }
}
