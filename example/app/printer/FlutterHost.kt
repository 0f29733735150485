/*
 * Plays the Flutter engine's part in tests: it attaches PrinterPlugin to a BinaryMessenger and
 * sends method calls to the "app.printer" channel. Each call then drives Robolectric's main looper
 * until the plugin answers through a MethodChannel.Result, so work the plugin posts to the main
 * thread gets to run. A test creates one host and calls it as often as it needs.
 */
package app.printer

import android.content.Context
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Shadows.shadowOf

/** Plays Flutter's part: attaches [PrinterPlugin] and calls its channel as the Dart side would. */
class FlutterHost(context: Context) {
    private val messenger = BinaryMessenger()

    init {
        // Attached on creation, so the channel handler exists before the first call.
        PrinterPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
    }

    /** The answer to a call: its value, or its error's code and message. */
    data class Answer(val value: Any?, val code: String? = null, val message: String? = null)

    /**
     * Sends [method] on "app.printer" and pumps the main looper until the answer arrives;
     * [whileWaiting] runs at each turn, for what the device does meanwhile.
     */
    fun call(method: String, arguments: Map<String, Any?>? = null, whileWaiting: () -> Unit = {}): Answer {
        // Set by whichever callback the plugin uses, possibly on a later looper turn; null means
        // still waiting.
        var answer: Answer? = null
        messenger.send("app.printer", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = Answer(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = Answer(null, errorCode, errorMessage)
            }
        })
        // Waits up to 60 s and polls every 5 ms; idle() runs whatever the plugin posted to the
        // main thread, such as its reply.
        val deadline = System.currentTimeMillis() + 60_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            // Runs before idle, so a device reaction such as a permission answer is delivered in
            // the same turn.
            whileWaiting()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // No answer in time fails the test rather than returning null.
        return answer ?: throw AssertionError("no answer to $method")
    }
}
