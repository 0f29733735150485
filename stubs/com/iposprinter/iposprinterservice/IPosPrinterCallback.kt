// Stand-in for the iPOS print service's interface (not served here): what the service reports back.
package com.iposprinter.iposprinterservice

interface IPosPrinterCallback {
    fun onRunResult(isSuccess: Boolean)
}
