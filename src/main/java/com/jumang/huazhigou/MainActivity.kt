/*
 * Hosts the Flutter UI and, once the engine exists, creates the ShizukuBridge on its messenger and
 * keeps the bridge's shizukuReady in step with Shizuku's binder. The sticky listener also fires
 * for a binder that had already arrived. Both listeners are removed in onDestroy.
 */
package com.jumang.huazhigou

import app.shizuku.bridge.ShizukuBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import rikka.shizuku.Shizuku

class MainActivity : FlutterActivity() {
    private var bridge: ShizukuBridge? = null
    /**
     * The safe call covers a binder event arriving before configureFlutterEngine has set bridge.
     */
    private val binderReceived = Shizuku.OnBinderReceivedListener { bridge?.shizukuReady = true }
    private val binderDead = Shizuku.OnBinderDeadListener { bridge?.shizukuReady = false }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        bridge = ShizukuBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        Shizuku.addBinderReceivedListenerSticky(binderReceived)
        Shizuku.addBinderDeadListener(binderDead)
    }

    override fun onDestroy() {
        Shizuku.removeBinderReceivedListener(binderReceived)
        Shizuku.removeBinderDeadListener(binderDead)
        super.onDestroy()
    }
}
