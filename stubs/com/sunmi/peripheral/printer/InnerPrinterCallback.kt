// Stand-in for the Sunmi printer SDK (not served here): told when the print service comes and goes.
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}
