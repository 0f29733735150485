/*
 * Receives the Sunmi service once binding completes, stores it on the manager and counts down the
 * latch the job is waiting on; a disconnect clears the manager's service.
 */
package app.printer

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.SunmiPrinterService

import java.util.concurrent.CountDownLatch

/** Hands the bound Sunmi service to [manager] and wakes the job waiting on [latch]. */
class SunmiServiceConnection(val manager: PrinterManager, val latch: CountDownLatch) : InnerPrinterCallback() {

    override fun onConnected(service: SunmiPrinterService) {
        manager.sunmiService = service
        // Counted down after the service is set, so a job woken by the latch finds it in place.
        latch.countDown()
    }

    override fun onDisconnected() {
        manager.sunmiService = null
    }
}
