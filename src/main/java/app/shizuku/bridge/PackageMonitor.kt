package app.shizuku.bridge

import android.content.Context
import android.os.Handler

/**
 * While Shizuku is installed, checks the state again a while after each good refresh, so that
 * Shizuku starting or stopping shows without a package broadcast. A task posted under an older
 * generation, or after close, does nothing.
 */
class PackageMonitor(context: Context, private val check: () -> Unit) {
    val handler = Handler(context.mainLooper)
    var closed = false
    var generation = 0

    fun start() {
        if (closed) return
        val posted = ++generation
        handler.postDelayed({ if (posted == generation && !closed) check() }, 3000)
    }

    fun stop() {
        generation++
    }
}
