/*
 * Builds on Robolectric's shadows the hardware a phone would have: bonded Bluetooth devices, USB
 * devices with a single bulk endpoint, print services found by intent, and printers that record or
 * read what a job sends. The example and the tests call these helpers before driving PrinterPlugin
 * through FlutterHost, so a job finds this state when it runs. ShadowRecordingUsbConnection keeps
 * its bytes and failing flag in a companion object shared by every connection in the process, so
 * tests reset them between jobs. ShadowUsbDeviceId takes effect only where a test lists it in
 * @Config.
 */
package app.printer

import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.IBinder

import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

import kotlin.concurrent.thread

// What a device would have, set up on Robolectric's Android for the example and the tests.

/** Switches Bluetooth on and bonds these devices: address to name and major device class. */
fun bondBluetooth(app: Application, devices: Map<String, Pair<String?, Int>>): BluetoothAdapter {
    // This is the adapter any code gets from the same BluetoothManager, so what is set here is
    // what a job sees; the !! fails at once if the service is missing.
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    // Enabled first, since with the adapter off both the listing and the print job answer with an
    // error (see bluetoothOffFailsBothJobs).
    shadowOf(adapter).setEnabled(true)
    // Replaces the whole bonded set, so a second call drops the devices bonded by the first.
    shadowOf(adapter).setBondedDevices(
        devices.map { (address, nameAndClass) ->
            adapter.getRemoteDevice(address).also {
                // A null name stays null; the listing then shows the address in its place, as
                // countsVirtualDevicesAndPrinterNamesAsPrinters expects.
                shadowOf(it).setName(nameAndClass.first)
                // The class is built from the raw int, so a Major constant such as IMAGING becomes
                // the device's major class.
                shadowOf(it).setBluetoothClass(BluetoothClass(nameAndClass.second))
            }
        }.toSet(),
    )
    return adapter
}

/** A USB device at [name] ("/dev/bus/usb/BUS/ADDRESS") with one interface and one bulk endpoint. */
fun usbDevice(name: String, productName: String?, deviceClass: Int, interfaceClass: Int, bulkOut: Boolean): UsbDevice {
    // The direction bit decides whether the listing treats the device as one it can send to:
    // USB_DIR_OUT for a printer, USB_DIR_IN for a device such as a mouse that only sends.
    val direction = if (bulkOut) UsbConstants.USB_DIR_OUT else UsbConstants.USB_DIR_IN
    // The address is endpoint number 1 or'ed with the direction, 0x01 out or 0x81 in; 64 is the
    // maximum packet size and 0 the interval.
    val endpoint = UsbEndpoint(direction or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    // Interface 0 carries the class the listing checks, such as USB_CLASS_PRINTER, separate from
    // the device class.
    val usbInterface = UsbInterface(0, 0, null, interfaceClass, 0, 0).apply { setEndpoints(arrayOf(endpoint)) }
    val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
    // Every device gets vendor 0x0416 and product 0x5011, which is why an unnamed one lists as
    // "USB 1046:20497 ?" in decimal; its id comes from [name] through the shadow.
    return UsbDevice.Builder(
        name, 0x0416, 0x5011, deviceClass, 0, 0, null, productName, "1.0",
        arrayOf(configuration), null, false, false, false, false, false,
    ).build(IUsbSerialReader.Default())
}

/**
 * Plays the system's answer to a USB permission request, once the job's receiver is registered:
 * records the grant and sends the broadcast that UsbManager would. Returns whether it answered.
 */
fun answerUsbPermission(app: Application, device: UsbDevice, granted: Boolean): Boolean {
    // The receiver is found by this action, so it has to be the one the job registers for.
    val action = "com.example.receipts.USB_PERMISSION"
    // Answers false until the job has registered its receiver, so callers retry on each looper
    // turn; a broadcast sent earlier would reach no one.
    if (shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(action) }) return false
    // Records the grant in UsbManager before the broadcast, so the manager's permission state
    // agrees with the answer the job receives.
    shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(device, granted)
    // Sent to the app's own package with the device and the grant as extras, the same extras
    // UsbPermissionReceiver reads; FLAG_MUTABLE lets send fill them in.
    PendingIntent.getBroadcast(app, 0, Intent(action).setPackage(app.packageName), PendingIntent.FLAG_MUTABLE)
        .send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    return true
}

/** Installs a print service as a device has it: found by queryIntentServices and bound to [service]. */
fun installPrintService(app: Application, packageName: String, action: String, service: IBinder) {
    // queryIntentServices and bindService match on this intent, action plus package, so the job
    // has to build the same one.
    val intent = Intent(action).setPackage(packageName)
    // The class is named after the package, for example woyou.aidlservice.jiuiv5.PrintService.
    val component = ComponentName(packageName, "$packageName.PrintService")
    val info = ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply {
            this.packageName = packageName
            name = component.className
        }
    }
    shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
    // Binding this intent then connects at once to the given [service] binder, with no process
    // started.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service)
}

fun installIpos(app: Application, service: IBinder) = installPrintService(
    app, "com.iposprinter.iposprinterservice", "com.iposprinter.iposprinterservice.IPosPrintService", service,
)

fun installSunmi(app: Application, service: IBinder) =
    installPrintService(app, "woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService", service)

/** Gives each USB device the id Android derives from its name: bus * 1000 + address. */
@Implements(UsbDevice::class)
class ShadowUsbDeviceId {
    // Replaces the static UsbDevice.getDeviceId(String): "/dev/bus/usb/001/004" splits to ...,
    // "001", "004" and gives 1 * 1000 + 4 = 1004. The last two segments must be decimal numbers;
    // any other name throws.
    companion object {
        @JvmStatic
        @Implementation
        fun getDeviceId(name: String): Int {
            val parts = name.split("/")
            return parts[parts.size - 2].toInt() * 1000 + parts.last().toInt()
        }
    }
}

/** Keeps what a USB printer received in memory, or fails every transfer when [failing]. */
@Implements(UsbDeviceConnection::class)
class ShadowRecordingUsbConnection : ShadowUsbDeviceConnection() {

    @Implementation
    public override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // -1 is what bulkTransfer returns on failure, so a job sees a failed transfer without an
        // exception.
        if (failing) return -1
        // Only the first [length] bytes are kept, so a larger buffer records just what was sent,
        // in call order.
        received.write(buffer, 0, length)
        // Reports the whole length as sent, so a job never sees a partial write.
        return length
    }

    companion object {
        /**
         * Shared by every connection and test in the process; it grows until reset, which
         * UsbPrinterTest does before each test.
         */
        val received = ByteArrayOutputStream()
        @Volatile var failing = false
    }
}

/** Reads [count] bytes from a Bluetooth socket as the printer would, so the job's writes never block. */
fun bluetoothPrinterReads(socket: BluetoothSocket, count: Int): () -> ByteArray {
    // The far end of the socket's output stream, where the job's writes appear.
    val sink = shadowOf(socket).outputStreamSink
    var read = ByteArray(0)
    // Reading starts now, before the job connects; readNBytes blocks until [count] bytes or the
    // end of the stream, and the daemon thread cannot keep the JVM alive if fewer arrive.
    val printer = thread(isDaemon = true) { read = sink.readNBytes(count) }
    return {
        // Waits at most 10 s; on a timeout it returns whatever read holds, which stays empty until
        // readNBytes has returned.
        printer.join(10_000)
        read
    }
}

/** A real PNG, drawn on the JVM, [width] x [height] pixels. */
fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    // TYPE_INT_RGB starts with every pixel zero, so the image is all black.
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()

/** An ESC/POS receipt of [size] bytes: initialise, then lines of text. */
fun escPos(size: Int): ByteArray =
    (byteArrayOf(0x1B, 0x40) + "Receipt line\n".repeat(size / 13 + 1).toByteArray()).copyOf(size)
