package app.graphics

enum class ServiceState { NotInstalled, NotRunning, PermissionRequired, PermissionDenied, Connecting, Ready, Error }

class ServiceStatus(val state: ServiceState, val message: String?)

class ApplyResult(val code: Int, val message: String)

/** A plain function, so that the listener a caller adds is the very object it later removes. */
typealias ServiceStatusListener = (ServiceStatus) -> Unit

fun ServiceStatusListener.onStatusChanged(status: ServiceStatus) = invoke(status)
