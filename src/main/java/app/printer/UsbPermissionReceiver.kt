package app.printer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

/** Receives the system's answer to a USB permission request. */
class UsbPermissionReceiver(val granted: Ref.BooleanRef, val latch: CountDownLatch) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        granted.element = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        latch.countDown()
    }
}
