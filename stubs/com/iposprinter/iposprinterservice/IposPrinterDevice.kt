// Stand-in for a device's built-in iPOS printer (a device can't be had here): a local Binder that
// answers the statuses its caller sets and records what it was sent.
package com.iposprinter.iposprinterservice

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

class IposPrinterDevice : IPosPrinterService.Stub() {
    /** Each status call takes the next of these; the last one stays. */
    val statuses = ArrayDeque(listOf(0))
    val received = mutableListOf<String>()
    val raw = ByteArrayOutputStream()

    override fun getPrinterStatus(): Int =
        if (statuses.size > 1) statuses.removeFirst() else statuses.first()

    override fun printerInit(callback: IPosPrinterCallback?) = record("init", callback)

    override fun printRawData(rawPrintData: ByteArray, callback: IPosPrinterCallback?) {
        raw.write(rawPrintData)
        record("raw ${rawPrintData.size}", callback)
    }

    /**
     * Alignment and bitmapSize are ignored and only the bitmap's size is recorded, where the
     * device's service would use them to place the image.
     */
    override fun printBitmap(alignment: Int, bitmapSize: Int, bitmap: Bitmap, callback: IPosPrinterCallback?) =
        record("bitmap ${bitmap.width}x${bitmap.height}", callback)

    override fun printerPerformPrint(feedLines: Int, callback: IPosPrinterCallback?) =
        record("print $feedLines", callback)

    private fun record(what: String, callback: IPosPrinterCallback?) {
        received.add(what)
        callback?.onRunResult(true)
    }
}
