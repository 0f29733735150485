/*
 * Receives the iPOS service's result for each call and only logs it at debug level; nothing else
 * reads it.
 */
package app.printer

import android.util.Log

import com.iposprinter.iposprinterservice.IPosPrinterCallback

/** Logs what the iPOS service reports back. */
class PrinterCallback : IPosPrinterCallback {

    override fun onRunResult(isSuccess: Boolean) {
        Log.d("PrinterCallback", "iPOS run result: $isSuccess")
    }
}
