// Stand-in for Flutter's embedding (not served here): keeps the handler set on each channel and
// delivers a call to it, as the Dart side would through the engine.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // No handler throws here; in Flutter the caller gets an empty reply instead.
        val handler = handlers[channel] ?: throw IllegalStateException("No handler on channel $channel")
        handler.onMethodCall(call, result)
    }
}
