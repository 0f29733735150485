/*
 * Connects PrinterManager to Flutter: attaching creates the "app.printer" channel with a new
 * manager as its handler, and detaching removes the handler and drops the channel.
 */
package app.printer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/** Puts [PrinterManager] on the "app.printer" method channel. */
class PrinterPlugin : FlutterPlugin {

    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "app.printer").apply {
            // A new PrinterManager for each attachment, built on the application context rather
            // than an activity's.
            setMethodCallHandler(PrinterManager(binding.applicationContext))
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
