// Stand-in for Flutter's embedding (not served here): a named channel on a BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also declares notImplemented(), which this one lacks.
     */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
