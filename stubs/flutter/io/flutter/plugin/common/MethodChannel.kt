// Stand-in for Flutter's platform channels (part of the host engine). The messenger plays the
// Dart side: a caller delivers method calls to the handler registered under a channel name and
// reads the answer, and whatever the app invokes towards Dart is kept for that caller to read.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart.add(name to MethodCall(method, arguments))
    }
}

class BinaryMessenger {
    internal val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls the app invoked towards Dart, with their channel names, in order. */
    val sentToDart = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    /** Delivers a call from Dart to the channel's handler; the reply fills in when it answers. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): DartReply {
        val reply = DartReply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}

/** The answer that reaches Dart: a value, an error code and message, or not implemented. */
class DartReply : MethodChannel.Result {
    @Volatile var isAnswered = false
        private set
    @Volatile var value: Any? = null
    @Volatile var errorCode: String? = null
    @Volatile var errorMessage: String? = null
    @Volatile var notImplemented = false

    override fun success(result: Any?) { value = result; isAnswered = true }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        isAnswered = true
    }

    override fun notImplemented() { notImplemented = true; isAnswered = true }
}
