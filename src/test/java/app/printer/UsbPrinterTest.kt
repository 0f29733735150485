/*
 * Tests USB printing through Robolectric's UsbManager. It covers which attached devices are
 * listed, whether a job's bytes arrive intact through bulk transfers, and that a missing
 * permission is requested and obeyed. It also covers the errors for an unknown id and for a failed
 * transfer. The two shadows derive device ids from the bus path and record transfers in a shared
 * buffer, which clearPrinter empties before each test.
 */
package app.printer

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbDeviceId::class, ShadowRecordingUsbConnection::class])
class UsbPrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flutter = FlutterHost(app)
    private val usb = shadowOf(app.getSystemService(UsbManager::class.java)!!)
    /**
     * The path 001/004 gives id 1004; device class 0 leaves the printer class to its interface.
     */
    private val printer = usbDevice("/dev/bus/usb/001/004", "Receipt printer", 0, UsbConstants.USB_CLASS_PRINTER, true)

    @Before
    fun clearPrinter() {
        ShadowRecordingUsbConnection.received.reset()
        ShadowRecordingUsbConnection.failing = false
    }

    /**
     * [permission] runs on each looper turn while the job waits, to answer its request.
     */
    private fun print(device: UsbDevice, raw: ByteArray, permission: (() -> Unit) = {}) =
        flutter.call("printJob", mapOf("target" to "usb", "usbId" to device.deviceId, "raw" to raw), permission)

    @Test
    fun listsDevicesWithABulkOutEndpointButNoHubs() {
        usb.addOrUpdateUsbDevice(printer, true)
        // The hub is left out by its hub class and the mouse for having only an IN endpoint.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/001", "Hub", UsbConstants.USB_CLASS_HUB, UsbConstants.USB_CLASS_HUB, true), true)
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/005", "Mouse", 0, UsbConstants.USB_CLASS_HID, false), true)
        assertEquals(listOf(mapOf("id" to 1004, "name" to "Receipt printer")), flutter.call("listUsbPrinters").value)
    }

    @Test
    fun marksDevicesWithoutAPrinterInterface() {
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/002/003", null, 0, UsbConstants.USB_CLASS_VENDOR_SPEC, true), true)
        // The path 002/003 gives id 2003; with no product name it lists as vendor:product in
        // decimal followed by ?, and it is still listed despite its vendor-specific class.
        assertEquals(listOf(mapOf("id" to 2003, "name" to "USB 1046:20497 ?")), flutter.call("listUsbPrinters").value)
    }

    @Test
    fun printerReceivesTheBytesInOrder() {
        usb.addOrUpdateUsbDevice(printer, true)
        // Checks order and completeness across however many transfers the job makes.
        val receipt = escPos(40_000)
        assertEquals(true, print(printer, receipt).value)
        assertArrayEquals(receipt, ShadowRecordingUsbConnection.received.toByteArray())
    }

    @Test
    fun asksForPermissionAndPrintsOnlyWhenGranted() {
        usb.addOrUpdateUsbDevice(printer, false)
        var answered = false
        // answered stops a second broadcast; answerUsbPermission returns false until the job's
        // receiver is registered.
        val refused = print(printer, escPos(100)) { if (!answered) answered = answerUsbPermission(app, printer, false) }
        assertEquals(FlutterHost.Answer(null, "PRINTER_ERROR", "لم يُسمح للتطبيق باستخدام طابعة USB"), refused)
        // A refusal sends nothing.
        assertEquals(0, ShadowRecordingUsbConnection.received.size())

        // Reset so that the second job gets its own answer.
        answered = false
        val granted = print(printer, escPos(100)) { if (!answered) answered = answerUsbPermission(app, printer, true) }
        assertEquals(true, granted.value)
        assertEquals(100, ShadowRecordingUsbConnection.received.size())
    }

    @Test
    fun unknownDeviceAndFailedTransferAreErrors() {
        usb.addOrUpdateUsbDevice(printer, true)
        // Id 7 matches no attached device.
        assertEquals("طابعة USB غير موصولة", flutter.call("printJob", mapOf("target" to "usb", "usbId" to 7, "raw" to escPos(10))).message)
        // From here on every transfer returns -1.
        ShadowRecordingUsbConnection.failing = true
        assertEquals("انقطع الإرسال إلى طابعة USB", print(printer, escPos(10)).message)
    }
}
