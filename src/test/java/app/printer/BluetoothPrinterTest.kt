/*
 * Tests the Bluetooth side of the channel against Robolectric's bonded devices. It checks that the
 * listing puts printers before other devices and marks virtual ones, that a job's bytes reach the
 * printer in order, and that each failure maps to its error code and the message the user sees.
 * ShadowRefusedSocket is active only in the test that names it in @Config; it makes every socket
 * connect fail and records which sockets were tried and closed.
 */
package app.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass.Device.Major
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket

import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new host for each test, since JUnit makes a new instance of the class for each.
     */
    private val flutter = FlutterHost(app)
    private val printer = "66:55:44:33:22:11"

    /**
     * The phone is bonded first, so the printer coming first in the listing shows that printers
     * are sorted ahead.
     */
    private fun printerAndPhone(): BluetoothAdapter =
        bondBluetooth(app, mapOf("AA:BB:CC:DD:EE:FF" to ("Phone" to Major.PHONE), printer to ("Label maker" to Major.IMAGING)))

    /**
     * A null address or raw is sent as null, for the missing-argument answers.
     */
    private fun print(address: String?, raw: ByteArray?) =
        flutter.call("printJob", mapOf("target" to "bt", "address" to address, "raw" to raw))

    @Test
    fun listsBondedDevicesWithPrintersFirst() {
        printerAndPhone()
        assertEquals(
            listOf(
                mapOf("name" to "Label maker", "address" to printer, "printer" to true, "virtual" to false),
                mapOf("name" to "Phone", "address" to "AA:BB:CC:DD:EE:FF", "printer" to false, "virtual" to false),
            ),
            flutter.call("listBluetoothPrinters").value,
        )
    }

    @Test
    fun countsVirtualDevicesAndPrinterNamesAsPrinters() {
        // Every device has class PHONE or AUDIO_VIDEO: the unnamed one and InnerPrinter come out
        // as printer and virtual, Thermal 58 as printer only, and the headset as neither.
        bondBluetooth(
            app,
            mapOf(
                "00:AA:11:BB:22:CC" to (null to Major.PHONE),
                "01:02:03:04:05:06" to ("InnerPrinter" to Major.PHONE),
                "01:02:03:04:05:07" to ("Thermal 58" to Major.PHONE),
                "01:02:03:04:05:08" to ("Headset" to Major.AUDIO_VIDEO),
            ),
        )
        // Keyed by name; the unnamed device is looked up by its address, which the listing puts in
        // the name.
        @Suppress("UNCHECKED_CAST")
        val listed = (flutter.call("listBluetoothPrinters").value as List<Map<String, Any?>>).associateBy { it["name"] }
        assertEquals(true to true, listed.getValue("00:AA:11:BB:22:CC").let { it["printer"] to it["virtual"] })
        assertEquals(true to true, listed.getValue("InnerPrinter").let { it["printer"] to it["virtual"] })
        assertEquals(true to false, listed.getValue("Thermal 58").let { it["printer"] to it["virtual"] })
        assertEquals(false to false, listed.getValue("Headset").let { it["printer"] to it["virtual"] })
    }

    @Test
    fun printerReceivesTheBytesInOrder() {
        val adapter = printerAndPhone()
        val receipt = escPos(5000)
        // Same UUID the job connects with, so the reader sees the job's stream.
        val socket = adapter.getRemoteDevice(printer).createRfcommSocketToServiceRecord(PrinterManager.SERIAL_PORT_UUID)
        val received = bluetoothPrinterReads(socket, receipt.size)
        assertEquals(true, print(printer, receipt).value)
        // Equal arrays show that every byte was sent once and in order.
        assertArrayEquals(receipt, received())
    }

    @Test
    fun bluetoothOffFailsBothJobs() {
        // Switched off after the host is built; the listing and the print answer with different
        // messages.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        assertEquals("شغّل البلوتوث ثم أعد المحاولة", flutter.call("listBluetoothPrinters").message)
        assertEquals("شغّل البلوتوث ثم أعد الطباعة", print(printer, escPos(10)).message)
    }

    /** A printer that refuses every socket: secure, insecure and channel 1. */
    @Implements(BluetoothSocket::class)
    class ShadowRefusedSocket : ShadowBluetoothSocket() {
        /**
         * also runs before the throw, so each attempt is recorded in tried.
         */
        @Implementation
        public override fun connect(): Unit = throw IOException("refused").also { tried.add(this) }

        @Implementation
        public override fun close() {
            // Only records the close.
            closed.add(this)
        }

        companion object {
            /**
             * These live in the companion object, so they keep their contents across every test in
             * this class.
             */
            val tried = mutableSetOf<ShadowRefusedSocket>()
            val closed = mutableSetOf<ShadowRefusedSocket>()
        }
    }

    @Test
    @Config(shadows = [ShadowRefusedSocket::class])
    fun refusedConnectionIsAPrinterError() {
        printerAndPhone()
        val answer = print(printer, escPos(10))
        assertEquals("PRINTER_ERROR", answer.code)
        assertEquals("تعذّر الاتصال بالطابعة عبر البلوتوث. تأكد أنها مشغلة وقريبة", answer.message)
        // Every socket the job tried was closed, and no other socket was.
        assertEquals(ShadowRefusedSocket.tried, ShadowRefusedSocket.closed)
    }

    @Test
    fun missingOrMalformedArgumentsFail() {
        printerAndPhone()
        // A missing address or payload is a PRINTER_ERROR with a message, while a malformed
        // address is PRINT_FAILED, a different code.
        assertEquals(FlutterHost.Answer(null, "PRINTER_ERROR", "اختر طابعة البلوتوث"), print(null, escPos(10)))
        assertEquals(FlutterHost.Answer(null, "PRINTER_ERROR", "لا شيء للطباعة"), print(printer, null))
        assertEquals("PRINT_FAILED", print("not an address", escPos(10)).code)
    }

    @Test
    fun securityExceptionAnswersPermissionDenied() {
        // Every bonded device throws SecurityException when it is read, and the listing answers
        // that as PERMISSION_DENIED.
        printerAndPhone().bondedDevices.forEach { shadowOf(it).setShouldThrowSecurityExceptions(true) }
        assertEquals(
            FlutterHost.Answer(null, "PERMISSION_DENIED", "لا صلاحية لاستخدام الطابعة"),
            flutter.call("listBluetoothPrinters"),
        )
    }
}
