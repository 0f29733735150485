/*
 * Receives the iPOS print service once binding completes, stores its interface on the manager and
 * releases the latch a waiting job holds, so the job continues once the service is ready; a
 * disconnect leaves the manager with no service.
 */
package app.printer

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.iposprinter.iposprinterservice.IPosPrinterService

/** Hands the bound iPOS service to [manager] and wakes the job waiting for it. */
class IposServiceConnection(val manager: PrinterManager) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A null binder gives a null service.
        manager.iposService = IPosPrinterService.Stub.asInterface(service)
        // The latch is optional: with none set, only the service is stored.
        manager.serviceLatch?.countDown()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        manager.iposService = null
    }
}
