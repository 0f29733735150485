// Stand-in for the Sunmi printer SDK (not served here): binds the built-in Sunmi print service.
package com.sunmi.peripheral.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

object InnerPrinterManager {

    fun getInstance(): InnerPrinterManager = this

    /** Binds the service; returns what Context.bindService returns. */
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        val intent = Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5")
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                SunmiPrinterService.Stub.asInterface(service)?.let { callback.onConnected(it) }
            }

            override fun onServiceDisconnected(name: ComponentName?) = callback.onDisconnected()
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }
}
