// Stand-in for the Shizuku server, the privileged process of Shizuku on a device. It answers what
// rikka.shizuku.Shizuku calls on the app's paths: attach, the permission check and request (allowed,
// as a person would at the dialog, unless a test sets allow to false), and adding and removing the
// user service, which it creates in this process from the class that the args name. Every other
// member throws.
package shizuku.server

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_UID
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE
import rikka.shizuku.ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED
import rikka.shizuku.ShizukuApiConstants.SERVER_PATCH_VERSION
import rikka.shizuku.ShizukuApiConstants.SERVER_VERSION
import rikka.shizuku.ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT

class ShizukuServer(private val packageName: String) : IShizukuService.Stub() {
    var allow = true
    private var granted = false
    private var denied = false
    private var application: IShizukuApplication? = null

    /** Hands the server's binder to the app, as Shizuku's provider does when the server runs. */
    fun start() = Shizuku.onBinderReceived(this, packageName)

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(BIND_APPLICATION_SERVER_VERSION, SERVER_VERSION)
            putInt(BIND_APPLICATION_SERVER_PATCH_VERSION, SERVER_PATCH_VERSION)
            putInt(BIND_APPLICATION_SERVER_UID, 2000)
            putBoolean(BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putBoolean(BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, denied)
        })
    }

    override fun checkSelfPermission() = granted

    override fun shouldShowRequestPermissionRationale() = denied

    override fun requestPermission(requestCode: Int) {
        granted = allow
        denied = !allow
        val reply = Bundle().apply { putBoolean(REQUEST_PERMISSION_REPLY_ALLOWED, allow) }
        application?.dispatchRequestPermissionResult(requestCode, reply)
    }

    @Suppress("DEPRECATION")
    override fun addUserService(connection: IShizukuServiceConnection, args: Bundle): Int {
        val component = args.getParcelable<ComponentName>(USER_SERVICE_ARG_COMPONENT)!!
        connection.connected(Class.forName(component.className).getDeclaredConstructor().newInstance() as IBinder)
        return 0
    }

    override fun removeUserService(connection: IShizukuServiceConnection?, args: Bundle?) = 0

    private fun no(): Nothing = throw UnsupportedOperationException("not in the Shizuku stand-in")
    override fun getVersion(): Int = no()
    override fun getUid(): Int = no()
    override fun checkPermission(permission: String?): Int = no()
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess = no()
    override fun getSELinuxContext(): String = no()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = no()
    override fun setSystemProperty(name: String?, value: String?): Unit = no()
    override fun exit(): Unit = no()
    override fun attachUserService(binder: IBinder?, options: Bundle?): Unit = no()
    override fun dispatchPackageChanged(intent: Intent?): Unit = no()
    override fun isHidden(uid: Int): Boolean = no()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?): Unit = no()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = no()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int): Unit = no()
}
