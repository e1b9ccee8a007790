/*
 * Connects a Flutter UI to Shizuku and a graphics-service session. Commands arrive on the method
 * channel "sdhzotz/game_graphics", and buildState turns the current status into a map that
 * pushState sends over the event channel. Package broadcasts, the package monitor and the
 * session's status listener all lead into refreshState or pushState. ensureSession creates the
 * single GraphicsController on demand and releaseSession drops it. After dispose, the disposed
 * flag turns refreshes and pushes into no-ops and the coroutine scope is cancelled.
 */
package app.shizuku.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.channel.StatusEventChannel
import app.games.GameProfile
import app.graphics.GraphicsController
import app.graphics.ServiceState
import app.graphics.ServiceStatus
import app.history.LaunchHistory
import com.jumang.huazhigou.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

class ShizukuBridge(private val activity: MainActivity, messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "sdhzotz/game_graphics")
    private val eventChannel = StatusEventChannel(messenger)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and Main.immediate runs
     * launched work on the main thread, starting at once if already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val packageMonitor = PackageMonitor(activity.applicationContext) { refreshState() }
    private val launchHistory = LaunchHistory(activity.applicationContext)
    private var session: GraphicsController? = null
    private var statusSink: EventChannel.EventSink? = null
    private var started = false
    /**
     * Set by the requestPermission call and cleared once requestPermissionIfNeeded acts, so one
     * call leads to at most one refreshStatus.
     */
    private var permissionRequested = false
    var shizukuReady = false
    /**
     * Guards launchGame against overlapping launches while it is suspended between coroutine
     * steps; reset in its finally block.
     */
    private var launching = false
    private var disposed = false
    private var receiverRegistered = false
    /**
     * Non-null forces buildState to report "Error" for an installed Shizuku; refreshState clears
     * it at the start of each refresh.
     */
    private var errorMessage: String? = null

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshState()
        }
    }

    /**
     * Runs pushState on the UI thread whichever thread reports the status.
     */
    private val sessionListener: (ServiceStatus) -> Unit = {
        activity.runOnUiThread { pushState() }
    }

    init {
        // 监听应用安装/卸载/更新
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        // Registration can fail. Without the receiver, state is only refreshed by the package
        // monitor and when Flutter calls initialize, refresh or checkConfigStatus.
        runCatching {
            ContextCompat.registerReceiver(activity, packageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }.onFailure {
            Log.w("GameGraphicsBridge", "无法注册包状态监听，返回时仍会检查", it)
        }

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "initialize", "init", "refresh" -> {
                    refreshState()
                    result.success(true)
                }
                "connect" -> {
                    start()
                    result.success(true)
                }
                "requestPermission" -> {
                    start()
                    permissionRequested = true
                    requestPermissionIfNeeded()
                    result.success(true)
                }
                "checkConfigStatus" -> {
                    refreshState()
                    result.success(mapOf("status" to "ok"))
                }
                "launchGame" -> {
                    launchGameDirect(call, result)
                }
                "resumeGame" -> {
                    start()
                    // Unlike launchGame, this path needs a session, so it is created (or reused)
                    // before launching.
                    scope.launch { launchGame(call, result, ensureSession()) }
                }
                "installShizuku" -> {
                    scope.launch {
                        // Failures are reported through result.success with success=false and the
                        // exception message, never through result.error.
                        runCatching { installShizuku() }
                            .onSuccess { result.success(mapOf("success" to true)) }
                            .onFailure { result.success(mapOf("success" to false, "msg" to it.message)) }
                    }
                }
                "dispose" -> {
                    dispose()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // Sends the current state as soon as Flutter listens, so the UI does not wait for
                // the next change.
                statusSink = events
                pushState()
            }

            override fun onCancel(arguments: Any?) {
                statusSink = null
            }
        })
    }

    private suspend fun launchGame(
        call: MethodCall,
        result: MethodChannel.Result,
        graphics: GraphicsController,
    ) {
        // A missing argument becomes an empty string, which GameProfile.find is given as is and
        // which ends in invalid_game if no profile matches it.
        val pkg = call.argument<String>("packageName").orEmpty()
        if (launching) {
            result.error("busy", "正在处理，请稍候", null)
            return
        }
        // Refreshes the client before buildState so readiness reflects the current connection.
        graphics.client.refresh()
        // Requires the built state's "ready" flag, which is true only when permission is granted
        // and the session state name is "Ready".
        if (buildState()["ready"] != true) {
            result.error("not_ready", "请完成 Shizuku 对接", null)
            return
        }
        val game = GameProfile.find(pkg)
        if (game == null) {
            result.error("invalid_game", "请先选择支持的游戏", null)
            return
        }
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(game.packageName)
        if (launchIntent == null) {
            result.error("not_installed", "游戏未安装或无法启动", null)
            return
        }
        // Set only after every precondition passes, so an early error return never leaves the flag
        // stuck.
        launching = true
        try {
            if (game.requiresService) {
                val outcome = graphics.applyGraphicsLevel(game)
                if (outcome.code != 0) {
                    // A blank message falls back to one containing the code, e.g. code 3 gives
                    // "配置应用失败（3）"; the code is also passed as error details.
                    result.error("apply_failed", outcome.message.ifBlank { "配置应用失败（${outcome.code}）" }, outcome.code)
                    return
                }
            }
            activity.startActivity(launchIntent)
            launchHistory.record(game.packageName)
            pushState()
            result.success(mapOf("applied" to game.requiresService, "launched" to true))
        } finally {
            launching = false
        }
    }

    /**
     * Synchronous path for games that need no graphics service: no Shizuku readiness check, no
     * busy guard and no session is created.
     */
    private fun launchGameDirect(call: MethodCall, result: MethodChannel.Result) {
        val pkg = call.argument<String>("packageName").orEmpty()
        val game = GameProfile.find(pkg)
        if (game == null) {
            result.error("invalid_game", "请先选择支持的游戏", null)
            return
        }
        if (game.requiresService) {
            result.error("invalid_game", "该游戏需要通过画质服务启动", null)
            return
        }
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(game.packageName)
        if (launchIntent == null) {
            result.error("not_installed", "游戏未安装或无法启动", null)
            return
        }
        activity.startActivity(launchIntent)
        launchHistory.record(game.packageName)
        pushState()
        result.success(true)
    }

    private suspend fun installShizuku() {
        val apk = withContext(Dispatchers.IO) { copyShizukuApk(activity) }
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.shizuku.apk",
            apk,
        )
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Grants the installer temporary read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(install)
    }

    private fun start() {
        // Creates the session only on the first connect, requestPermission or resumeGame call.
        if (started) return
        started = true
        ensureSession()
    }

    private fun dispose() {
        if (disposed) return
        // Set first so any refresh or push triggered during teardown returns immediately.
        disposed = true
        packageMonitor.closed = true
        // Marks the monitor closed, bumps its generation and clears its handler queue so no
        // pending callback reaches refreshState.
        packageMonitor.generation++
        // 清除尚未执行的延迟任务
        packageMonitor.handler.removeCallbacksAndMessages(null)
        if (receiverRegistered) {
            // Unregistering is wrapped because it can throw; the flag is cleared either way.
            runCatching { activity.unregisterReceiver(packageReceiver) }
            receiverRegistered = false
        }
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        statusSink = null
        // Released before the scope is cancelled, so releaseSession still runs on a live object.
        releaseSession()
        scope.cancel()
    }

    /** 返回活跃会话，不存在时创建并接入状态监听。*/
    private fun ensureSession(): GraphicsController {
        session?.let { return it }
        val graphics = GraphicsController(activity.applicationContext)
        session = graphics
        graphics.listeners.add(sessionListener)
        // Calls the listener with the current status right away, so Flutter gets an update without
        // waiting for a change.
        sessionListener(graphics.status)
        // 首次使用时注册 Shizuku 回调并刷新连接
        val client = graphics.client
        // The started flag keeps the three Shizuku listeners from being registered more than once
        // for the same client.
        if (!client.started) {
            client.started = true
            Shizuku.addBinderReceivedListenerSticky(client.binderReceivedListener)
            Shizuku.addBinderDeadListener(client.binderDeadListener)
            Shizuku.addRequestPermissionResultListener(client.permissionResultListener)
            client.refresh()
        }
        return graphics
    }

    private fun isShizukuInstalled(): Boolean {
        return try {
            // getApplicationInfo throws when the package is absent; any throwable counts as not
            // installed.
            activity.packageManager.getApplicationInfo("moe.shizuku.privileged.api", 0)
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun requestPermissionIfNeeded() {
        if (!shizukuReady || !permissionRequested) return
        // Acts only while the session reports PermissionRequired; in any other state the request
        // flag stays set for a later call.
        if (session?.status?.state != ServiceState.PermissionRequired) return
        permissionRequested = false
        try {
            session?.refreshStatus()
        } catch (error: Throwable) {
            errorMessage = "Shizuku 授权连接已失效，请重试"
            Log.w("GameGraphicsBridge", "申请 Shizuku 权限失败", error)
            pushState()
        }
    }

    private fun pushState() {
        if (disposed) return
        // A failing sink is logged and does not propagate to callers such as the session listener.
        runCatching { statusSink?.success(buildState()) }
            .onFailure { Log.w("GameGraphicsBridge", "发送 Shizuku 状态失败", it) }
    }

    private fun refreshState() {
        if (disposed) return
        errorMessage = null
        val installed = isShizukuInstalled()
        if (!installed) {
            // 未安装时立即清理连接
            releaseSession()
            packageMonitor.stop()
        } else {
            runCatching {
                ensureSession().client.refresh()
                packageMonitor.start()
            }.onFailure {
                errorMessage = "Shizuku 连接已失效，请重新连接"
                Log.w("GameGraphicsBridge", "刷新 Shizuku 状态失败", it)
                releaseSession()
            }
        }
        pushState()
    }

    /** 丢弃当前会话，移除状态监听并关闭它。*/
    private fun releaseSession() {
        val dead = session
        // The field is cleared before close, so a close that throws never leaves the old session
        // in place.
        session = null
        dead?.listeners?.remove(sessionListener)
        runCatching { dead?.close() }.onFailure {
            Log.w("GameGraphicsBridge", "清理已失效的 Shizuku 连接", it)
        }
    }

    private fun buildState(): Map<String, Any?> {
        val installed = isShizukuInstalled()
        // Each check runs only if the previous one passed, and a throwing call counts as false.
        // Example: installed but pingBinder false gives "NotRunning", ahead of any permission
        // check.
        val running = installed && runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        val permitted = running && runCatching {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        val state = when {
            !installed -> "NotInstalled"
            errorMessage != null -> "Error"
            !running -> "NotRunning"
            // Without permission, PermissionDenied is shown only if the session reported it;
            // otherwise permission is reported as still required.
            !permitted -> if (session?.status?.state == ServiceState.PermissionDenied) {
                "PermissionDenied"
            } else {
                "PermissionRequired"
            }
            else -> session?.status?.state?.name ?: "Connecting"
        }
        val packages = launchHistory.configuredPackages().toList()
        return mapOf(
            "state" to state,
            "installed" to installed,
            "configuredPackages" to packages,
            "ready" to (permitted && state == "Ready"),
            "message" to if (installed) errorMessage ?: session?.status?.message else null,
        )
    }
}
