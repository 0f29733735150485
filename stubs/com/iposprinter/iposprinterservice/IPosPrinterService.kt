// Stand-in for the iPOS print service's interface (not served here), with the members this
// project calls.
package com.iposprinter.iposprinterservice

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IPosPrinterService : IInterface {
    fun getPrinterStatus(): Int
    fun printerInit(callback: IPosPrinterCallback?)
    fun printRawData(rawPrintData: ByteArray, callback: IPosPrinterCallback?)
    fun printBitmap(alignment: Int, bitmapSize: Int, bitmap: Bitmap, callback: IPosPrinterCallback?)
    fun printerPerformPrint(feedLines: Int, callback: IPosPrinterCallback?)

    /** The service side: a Binder that a connection turns back into the interface. */
    abstract class Stub : Binder(), IPosPrinterService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrintService"

            /**
             * Only a local binder yields the interface here, and a remote one gives null, unlike
             * an AIDL-generated Stub, which wraps a remote binder in a proxy.
             */
            fun asInterface(binder: IBinder?): IPosPrinterService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IPosPrinterService
        }
    }
}
