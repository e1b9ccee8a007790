// Stand-in for the Flutter embedding's channels, which no registry reachable here serves. The members
// that the project calls keep their real names and signatures. Messages are not encoded: a messenger
// keeps each channel's handler by name, and dartCall, dartListen and dartCancel play the Dart side.
package io.flutter.plugin.common

interface BinaryMessenger {
    val handlers: MutableMap<String, Any>
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** The Dart side: a call with no handler is not implemented, as in Flutter. */
    fun dartCall(method: String, arguments: Any?, result: Result) {
        val handler = messenger.handlers[name] as MethodCallHandler?
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** The Dart side: listen to the stream, and cancel. */
    fun dartListen(events: EventSink) = (messenger.handlers[name] as StreamHandler?)?.onListen(null, events)

    fun dartCancel() = (messenger.handlers[name] as StreamHandler?)?.onCancel(null)
}
