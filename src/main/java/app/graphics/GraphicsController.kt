package app.graphics

import android.content.Context
import app.core.GraphicsLevel
import app.core.Outcome
import app.profile.NonRootProfileStore
import app.profile.ProfileStore
import app.storage.PreferenceHolder
import com.mathum.gamegraphics.shizuku.ShizukuClient
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArraySet
import rikka.shizuku.Shizuku

class GraphicsController(context: Context) : Closeable {
    // 服务状态订阅者集合，线程安全、允许并发添加/迭代。
    val listeners = CopyOnWriteArraySet<ServiceStatusListener>()

    // 当前服务状态，volatile 保证跨线程可见。初始为 NotRunning。
    @Volatile var status = ServiceStatus(ServiceState.NotRunning, null)

    // Shizuku 客户端；状态变更时更新内部状态并向所有订阅者派发
    val client = ShizukuClient(context.applicationContext) { state, message ->
        val newStatus = ServiceStatus(state, message)
        status = newStatus
        listeners.forEach { it.onStatusChanged(newStatus) }
    }

    // 持久画质配置存储
    val profileStore: ProfileStore

    // 非 root 配置存储
    val nonRootStore: NonRootProfileStore

    init {
        // 两个存储共用同一个偏好设置实例
        val preferences = PreferenceHolder(context.applicationContext)
        profileStore = ProfileStore(client, preferences)
        nonRootStore = NonRootProfileStore(client, preferences)
    }

    suspend fun applyGraphicsLevel(level: GraphicsLevel): ApplyResult {
        // Routing is by ordinal, so reordering GraphicsLevel entries changes which store runs.
        // Only 0 and 3 write anything; every other level returns code 95 without touching files.
        val result = when (level.ordinal) {
            0 -> nonRootStore.writeDefaultProfile()
            3 -> profileStore.applyPreset()
            else -> Outcome(95, "暂不支持修改 ${level.label} 的画质")
        }
        return ApplyResult(result.code, result.message)
    }

    // 检查 Shizuku 安装与运行状态，并通过回调派发结果
    fun refreshStatus() {
        val callback = client.statusCallback
        if (!client.isShizukuInstalled()) {
            callback(ServiceState.NotInstalled, null)
        } else {
            // If the check throws, Shizuku is treated as not running rather than as an error.
            val running = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
            if (!running) {
                callback(ServiceState.NotRunning, null)
            } else {
                // Shizuku rethrows a RemoteException wrapped, so runCatching captures it and its
                // message reaches the Error callback. A successful call sends no callback from
                // here, so the current status is kept.
                val error = runCatching { Shizuku.requestPermission(0) }.exceptionOrNull()
                if (error != null) {
                    callback(ServiceState.Error, error.message)
                }
            }
        }
    }

    override fun close() {
        // 移除 Shizuku 监听并解绑用户服务
        // When not bound this does nothing, so calling close again after a full close is a no-op.
        if (client.bound) {
            Shizuku.removeBinderReceivedListener(client.binderReceivedListener)
            Shizuku.removeBinderDeadListener(client.binderDeadListener)
            Shizuku.removeRequestPermissionResultListener(client.permissionResultListener)
            if (client.userService != null) {
                // A failed unbind is swallowed, so close never throws from this step.
                runCatching {
                    Shizuku.unbindUserService(client.userServiceArgs, client.connection, true)
                }
            }
            // The fields are reset even when the removal above failed.
            client.userService = null
            client.bound = false
        }
    }
}
