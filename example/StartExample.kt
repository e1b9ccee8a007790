import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import app.games.GameProfile
import com.jumang.huazhigou.MainActivity
import com.mathum.gamegraphics.shizuku.UserService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shizuku.server.ShizukuServer

/**
 * The start: does the host's part (the Shizuku manager and the games installed with a launcher
 * activity, 和平精英's config folder on this machine, the Shizuku server stand-in), starts
 * MainActivity, then plays the Dart side: it listens to the status channel and sends the calls of
 * -Dcalls ("method" or "method:packageName", space-separated), printing each answer and status map.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val made = makeGameFolder()
        try {
            val messenger = startApp().flutterEngine!!.dartExecutor
            EventChannel(messenger, "sdhzotz/game_graphics/status").dartListen { println("status: $it") }
            for (token in System.getProperty("calls", "connect").split(' ').filter { it.isNotBlank() }) {
                println("$token -> ${call(messenger, token.substringBefore(':'), token.substringAfter(':', ""))}")
            }
        } finally {
            made.deleteRecursively()
        }
    }

    companion object {
        fun startApp(server: ShizukuServer = ShizukuServer("com.jumang.huazhigou")): MainActivity {
            val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            for (name in listOf("moe.shizuku.privileged.api") + GameProfile.entries.map { it.packageName }) {
                val app = ApplicationInfo().apply { packageName = name }
                packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = app })
                val launcher = ComponentName(name, "$name.Launcher")
                packages.addActivityIfNotPresent(launcher)
                packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
            server.start()
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** Makes the game's folder with a UserCustom.ini; returns the topmost folder made. */
        fun makeGameFolder(): File {
            val userCustom = File(UserService.USER_CUSTOM)
            var top = userCustom.parentFile!!
            while (!top.parentFile!!.exists()) top = top.parentFile!!
            userCustom.parentFile!!.mkdirs()
            userCustom.writeText(
                "[UserCustom DeviceProfile]\n+CVars=r.UserQualitySetting=1\n+CVars=r.PUBGDeviceFPSDef=30\n" +
                    "+CVars=r.PUBGDeviceFPSLow=20\n[BackUp DeviceProfile]\n+CVars=r.UserQualitySetting=1\n",
            )
            return top
        }

        /** Sends a call as Dart does and runs the main looper until it is answered. */
        fun call(messenger: BinaryMessenger, method: String, packageName: String = ""): Any? {
            var answer: Any? = null
            var answered = false
            val result = object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result; answered = true }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answer = "error $errorCode: $errorMessage ($errorDetails)"; answered = true
                }
                override fun notImplemented() { answer = "notImplemented"; answered = true }
            }
            MethodChannel(messenger, "sdhzotz/game_graphics").dartCall(method, mapOf("packageName" to packageName), result)
            val end = System.currentTimeMillis() + 10_000
            do {
                shadowOf(Looper.getMainLooper()).idle()
                if (!answered) Thread.sleep(5)
            } while (!answered && System.currentTimeMillis() < end)
            return answer
        }
    }
}
