// Stand-in for a device's built-in Sunmi printer (a device can't be had here): a local Binder that
// answers the state and paper its caller sets and records what it was sent.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

class SunmiPrinterDevice : SunmiPrinterService.Stub() {
    var state = 1
    var paper: Any? = 1
    val received = mutableListOf<String>()

    /** Not in SunmiPrinterService: getPrinterInfo finds it by reflection. */
    fun getPrinterPaper(): Any? = paper

    override fun updatePrinterState(): Int = state

    /**
     * Each method here ignores callback, while the Sunmi service reports its results through it.
     */
    override fun printerInit(callback: InnerResultCallback?) {
        received.add("init")
    }

    override fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?) {
        received.add("bitmap ${bitmap.width}x${bitmap.height}")
    }

    override fun sendRAWData(data: ByteArray, callback: InnerResultCallback?) {
        received.add("raw ${data.size}")
    }

    override fun lineWrap(lines: Int, callback: InnerResultCallback?) {
        received.add("lineWrap $lines")
    }

    override fun cutPaper(callback: InnerResultCallback?) {
        received.add("cut")
    }
}
