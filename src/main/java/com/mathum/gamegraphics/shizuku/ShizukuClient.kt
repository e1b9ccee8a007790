/*
 * Tracks Shizuku and the app's user service, and turns each call through that service into an
 * Outcome. refresh derives one ServiceState from install, binder ping, permission and connection.
 * Once everything else is in place it binds the user service. The connection and the listeners
 * call refresh again, so each change reaches statusCallback. execute, readFile, writeFile and
 * runCommand need userService to be set and answer -1 otherwise.
 */
package com.mathum.gamegraphics.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.ServiceSpecificException
import app.core.Outcome
import app.graphics.ServiceState
import rikka.shizuku.Shizuku

/** Follows Shizuku and the app's user service, and makes the calls that run through it. */
class ShizukuClient(private val context: Context, val statusCallback: (ServiceState, String?) -> Unit) {
    var started = false
    /**
     * Set when bindUserService is called and cleared on disconnect, so repeated refreshes while a
     * connection is pending bind only once.
     */
    var bound = false
    var userService: IUserService? = null
    val userServiceArgs: Shizuku.UserServiceArgs =
        Shizuku.UserServiceArgs(ComponentName(context.packageName, UserService::class.java.name))
            .daemon(false)
            .processNameSuffix("graphics")
            .version(1)

    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            userService = IUserService.Stub.asInterface(service)
            refresh()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            userService = null
            bound = false
            refresh()
        }
    }
    val binderReceivedListener = Shizuku.OnBinderReceivedListener { refresh() }
    // A dead Shizuku takes the user service with it.
    val binderDeadListener = Shizuku.OnBinderDeadListener { connection.onServiceDisconnected(null) }
    val permissionResultListener = Shizuku.OnRequestPermissionResultListener { _, _ -> refresh() }

    fun isShizukuInstalled() =
        runCatching { context.packageManager.getApplicationInfo("moe.shizuku.privileged.api", 0) }.isSuccess

    /** Works out the state, binds the user service once permission is granted, and reports it. */
    fun refresh() {
        // The tests run in order and the first one that fails decides the state. For example, a
        // Shizuku that is installed and running but not granted gives PermissionRequired even if
        // userService is set.
        val state = try {
            when {
                !isShizukuInstalled() -> ServiceState.NotInstalled
                !Shizuku.pingBinder() -> ServiceState.NotRunning
                Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED ->
                    if (Shizuku.shouldShowRequestPermissionRationale()) ServiceState.PermissionDenied
                    else ServiceState.PermissionRequired
                userService != null -> ServiceState.Ready
                else -> {
                    if (!bound) {
                        Shizuku.bindUserService(userServiceArgs, connection)
                        bound = true
                    }
                    ServiceState.Connecting
                }
            }
        } catch (error: Exception) {
            // An exception from any check or from the bind is reported as Error with its message.
            // A failed bind leaves bound false, so the next refresh tries again.
            statusCallback(ServiceState.Error, error.message)
            return
        }
        statusCallback(state, null)
    }

    /** Runs [block] on the user service; its result is the Outcome's code. */
    fun execute(block: (IUserService) -> Int): Outcome {
        val service = userService ?: return Outcome(-1, "画质服务未连接")
        return try {
            // The block's int becomes the code, so 0 means success. A ServiceSpecificException
            // keeps its code, such as 13 from UserService's access-denied case, and any other
            // exception gives -1.
            Outcome(block(service), "")
        } catch (error: ServiceSpecificException) {
            Outcome(error.errorCode, error.message.orEmpty())
        } catch (error: Exception) {
            Outcome(-1, error.message ?: error.toString())
        }
    }

    fun readFile(path: String): Outcome {
        // The bytes go into a captured var because execute carries only an int. On failure they
        // stay null and the code is the error's.
        var bytes: ByteArray? = null
        val result = execute { service ->
            bytes = service.readFile(path)
            0
        }
        return Outcome(result.code, result.message, bytes)
    }

    fun writeFile(path: String, bytes: ByteArray) = execute { it.writeFile(path, bytes) }

    fun runCommand(command: List<String>) = execute { it.runCommand(command) }
}
