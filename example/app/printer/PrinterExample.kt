/*
 * Runs one scripted session from Flutter's side against a simulated device and prints each answer
 * instead of asserting on it. It bonds a Bluetooth printer and a phone, plugs in a USB printer
 * without permission and a hub, and installs the iPOS and Sunmi services. It then lists printers,
 * reads the printer info and sends a job to each target, showing what each printer received. The
 * two shadows in @Config are what give the USB devices their ids and record the transfers.
 */
package app.printer

import android.bluetooth.BluetoothClass
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager

import com.iposprinter.iposprinterservice.IposPrinterDevice
import com.sunmi.peripheral.printer.SunmiPrinterDevice

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start: a device with Bluetooth, USB and built-in printers, and Flutter's side calling every
 * job of PrinterPlugin's channel. Run with `mvn test -Dtest=PrinterExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbDeviceId::class, ShadowRecordingUsbConnection::class])
class PrinterExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val flutter = FlutterHost(app)

        val printerAddress = "66:55:44:33:22:11"
        val adapter = bondBluetooth(
            app,
            mapOf(
                printerAddress to ("XP-58 Printer" to BluetoothClass.Device.Major.IMAGING),
                "AA:BB:CC:DD:EE:FF" to ("My phone" to BluetoothClass.Device.Major.PHONE),
            ),
        )
        // The path 001/004 gives id 1004; a bulk OUT endpoint and the printer interface class make
        // it a listed printer.
        val usbPrinter = usbDevice("/dev/bus/usb/001/004", "Thermal Receipt Printer", 0, UsbConstants.USB_CLASS_PRINTER, true)
        val usb = shadowOf(app.getSystemService(UsbManager::class.java)!!)
        // Added without permission, so the USB job below must ask for it.
        usb.addOrUpdateUsbDevice(usbPrinter, false)
        // The hub has permission and a bulk OUT endpoint, but its hub class keeps it out of
        // listUsbPrinters.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/001", "USB hub", UsbConstants.USB_CLASS_HUB, UsbConstants.USB_CLASS_HUB, true), true)
        val ipos = IposPrinterDevice()
        val sunmi = SunmiPrinterDevice()
        installIpos(app, ipos)
        installSunmi(app, sunmi)

        show("listBluetoothPrinters", flutter.call("listBluetoothPrinters"))
        show("listUsbPrinters", flutter.call("listUsbPrinters"))
        show("getPrinterInfo", flutter.call("getPrinterInfo"))

        val btReceipt = escPos(3000)
        // Made with the UUID the job connects with, so its sink carries the job's bytes.
        val socket = adapter.getRemoteDevice(printerAddress).createRfcommSocketToServiceRecord(PrinterManager.SERIAL_PORT_UUID)
        // The reader starts before the call, so the job's writes have someone reading them.
        val btPrinter = bluetoothPrinterReads(socket, btReceipt.size)
        show("printJob bt", flutter.call("printJob", mapOf("target" to "bt", "address" to printerAddress, "raw" to btReceipt)))
        received("Bluetooth printer", btPrinter())

        // The permission is missing at first: the system answers the request with a grant.
        var answered = false
        val usbReceipt = escPos(20_000)
        show(
            "printJob usb",
            flutter.call("printJob", mapOf("target" to "usb", "usbId" to usbPrinter.deviceId, "raw" to usbReceipt)) {
                // Tried on every looper turn until the job has registered its receiver; answered
                // then stops further grants.
                if (!answered) answered = answerUsbPermission(app, usbPrinter, true)
            },
        )
        // The buffer is shared by the whole process; in this run only this job wrote to it.
        received("USB printer", ShadowRecordingUsbConnection.received.toByteArray())

        // The service records each call as a line, such as init, raw 4096, raw 904, print 160 for
        // 5000 bytes.
        show("printJob ipos", flutter.call("printJob", mapOf("target" to "ipos", "raw" to escPos(5000))))
        println("  iPOS printer received ${ipos.received}")
        show("printJob sunmi", flutter.call("printJob", mapOf("target" to "sunmi", "raw" to escPos(5000))))
        println("  Sunmi printer received ${sunmi.received}")
        // Cleared so that the next print shows only the bitmap job's calls.
        sunmi.received.clear()
        // mode bitmap with a 384x450 PNG prints the image instead of raw bytes.
        show("printJob sunmi bitmap", flutter.call("printJob", mapOf("target" to "sunmi", "mode" to "bitmap", "png" to png(384, 450))))
        println("  Sunmi printer received ${sunmi.received}")
        // Shows the UNSUPPORTED error code.
        show("unknownMethod", flutter.call("unknownMethod"))
    }

    /**
     * An answer with no code is a success, though its value may still be null.
     */
    private fun show(call: String, answer: FlutterHost.Answer) = println(
        if (answer.code == null) "$call -> ${answer.value}" else "$call -> error ${answer.code}: ${answer.message}",
    )

    /**
     * Prints the size and the first 16 bytes in hex, which begin 1B 40 52 65 for these receipts.
     */
    private fun received(printer: String, bytes: ByteArray) = println(
        "  $printer received ${bytes.size} bytes, first ${bytes.take(16).joinToString(" ") { "%02X".format(it) }}",
    )
}
