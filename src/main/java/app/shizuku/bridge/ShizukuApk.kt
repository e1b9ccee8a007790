package app.shizuku.bridge

import android.app.Activity
import java.io.File

/** Copies the bundled Shizuku APK to where the FileProvider `<package>.shizuku.apk` shares it. */
fun copyShizukuApk(activity: Activity): File {
    val apk = File(activity.cacheDir, "shizuku/shizuku.apk")
    apk.parentFile!!.mkdirs()
    activity.assets.open("shizuku.apk").use { input -> apk.outputStream().use { input.copyTo(it) } }
    return apk
}
