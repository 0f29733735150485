/*
 * Carries the system's answer to a USB permission request back to a job that is waiting: the job
 * creates the receiver with a flag and a latch, registers it and waits on the latch.
 */
package app.printer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/** Receives the system's answer to a USB permission request. */
class UsbPermissionReceiver(val granted: AtomicBoolean, val latch: CountDownLatch) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra counts as refused; the flag is set before countDown, so a job woken by
        // the latch reads the answer.
        granted.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        latch.countDown()
    }
}
