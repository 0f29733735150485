// Stand-in for the Sunmi printer SDK (not served here): the built-in printer's service interface,
// with the members this project calls.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/** What the Sunmi service reports back; nothing in this project listens to it. */
interface InnerResultCallback

interface SunmiPrinterService : IInterface {
    fun updatePrinterState(): Int
    fun printerInit(callback: InnerResultCallback?)
    fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?)
    fun sendRAWData(data: ByteArray, callback: InnerResultCallback?)
    fun lineWrap(lines: Int, callback: InnerResultCallback?)
    fun cutPaper(callback: InnerResultCallback?)

    /** The service side: a Binder that a connection turns back into the interface. */
    abstract class Stub : Binder(), SunmiPrinterService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"

            /**
             * A binder from another process gives null here, while generated AIDL code wraps it in
             * a proxy.
             */
            fun asInterface(binder: IBinder?): SunmiPrinterService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? SunmiPrinterService
        }
    }
}
