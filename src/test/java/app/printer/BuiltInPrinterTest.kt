/*
 * Tests the built-in printers that are reached through bound services. IposPrinterDevice and
 * SunmiPrinterDevice, installed as those services, record each call as a line of text. The tests
 * check what getPrinterInfo reports and how raw ESC/POS bytes are split into calls. They check how
 * status and state codes stop a job before anything is sent, what happens when a service cannot be
 * bound, and how a PNG is cut into strips. chunkBytes is also tested directly.
 */
package app.printer

import android.bluetooth.BluetoothClass.Device.Major
import android.os.Build

import com.iposprinter.iposprinterservice.IposPrinterDevice
import com.sunmi.peripheral.printer.SunmiPrinterDevice

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class BuiltInPrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flutter = FlutterHost(app)
    /**
     * New service objects for each test; they are reachable only once installed.
     */
    private val ipos = IposPrinterDevice()
    private val sunmi = SunmiPrinterDevice()

    /**
     * mode is bitmap only when a PNG is given; otherwise it is sent as null.
     */
    private fun print(target: String, raw: ByteArray?, png: ByteArray? = null) = flutter.call(
        "printJob",
        mapOf("target" to target, "raw" to raw, "mode" to if (png != null) "bitmap" else null, "png" to png),
    )

    @Test
    fun infoReportsTheDeviceAndIposOverSunmi() {
        installIpos(app, ipos)
        installSunmi(app, sunmi)
        // A bonded imaging device named IposPrinter is reported as the virtual Bluetooth printer,
        // with printer and virtual both true.
        bondBluetooth(app, mapOf("01:02:03:04:05:06" to ("IposPrinter" to Major.IMAGING)))
        val virtual = mapOf("name" to "IposPrinter", "address" to "01:02:03:04:05:06", "printer" to true, "virtual" to true)
        // With both services installed, builtIn is reported as ipos, not sunmi.
        assertEquals(
            mapOf(
                "manufacturer" to Build.MANUFACTURER, "brand" to Build.BRAND, "model" to Build.MODEL,
                "android" to Build.VERSION.RELEASE, "builtIn" to "ipos", "paper" to 58, "virtualBt" to virtual,
            ),
            flutter.call("getPrinterInfo").value,
        )
    }

    @Test
    fun sunmiPaperWidth() {
        installSunmi(app, sunmi)
        // 2 gives 80 and 1 gives 58, each string gives its own width, and the Double 2.0 gives
        // null paper.
        for ((paper, width) in listOf(2 to 80, 1 to 58, "80mm" to 80, "58mm" to 58, 2.0 to null)) {
            sunmi.paper = paper
            @Suppress("UNCHECKED_CAST")
            val info = flutter.call("getPrinterInfo").value as Map<String, Any?>
            assertEquals("sunmi" to width, info["builtIn"] to info["paper"])
        }
    }

    @Test
    fun iposPrintsRawInChunks() {
        installIpos(app, ipos)
        assertEquals(true, print("ipos", escPos(5000)).value)
        // 5000 bytes go as 4096 and then 904 after one init, and the job ends with
        // printerPerformPrint(160).
        assertEquals(listOf("init", "raw 4096", "raw 904", "print 160"), ipos.received)
        // The pieces add up to the whole receipt.
        assertEquals(5000, ipos.raw.size())
    }

    @Test
    fun sunmiPrintsRawThenFeedsAndCuts() {
        installSunmi(app, sunmi)
        assertEquals(true, print("sunmi", escPos(5000)).value)
        // Sunmi gets the same 4096-byte pieces, then lineWrap 3 and cut in place of
        // printerPerformPrint.
        assertEquals(listOf("init", "raw 4096", "raw 904", "lineWrap 3", "cut"), sunmi.received)
    }

    @Test
    fun iposWaitsForAReadyPrinter() {
        installIpos(app, ipos)
        // One status stays for every call; status 1 and status 2 each stop the job with its own
        // message.
        ipos.statuses.apply { clear(); add(1) }
        assertEquals("انتهى الورق. ركّب لفة جديدة ثم أعد الطباعة", print("ipos", escPos(10)).message)
        ipos.statuses.apply { clear(); add(2) }
        assertEquals("رأس الطابعة ساخن. انتظر دقيقة ثم أعد الطباعة", print("ipos", escPos(10)).message)
        // Nothing reached the service for either refused job.
        assertEquals(emptyList<String>(), ipos.received)
        // 4 twice and then 0: the job asks again while it reads 4 and prints once it reads 0.
        ipos.statuses.apply { clear(); addAll(listOf(4, 4, 0)) }
        assertEquals(true, print("ipos", escPos(10)).value)
        assertEquals(listOf("init", "raw 10", "print 160"), ipos.received)
    }

    @Test
    fun sunmiStatesThatStopTheJob() {
        installSunmi(app, sunmi)
        // States 4 and 505 each end the job with a message, and nothing is sent.
        sunmi.state = 4
        assertEquals("انتهى الورق. ركّب لفة جديدة ثم أعد الطباعة", print("sunmi", escPos(10)).message)
        sunmi.state = 505
        assertEquals("هذا الجهاز بلا طابعة مدمجة", print("sunmi", escPos(10)).message)
        assertEquals(emptyList<String>(), sunmi.received)
    }

    @Test
    fun servicesThatWontBind() {
        // Binding fails for both actions, and each target answers with its own unavailable
        // message.
        shadowOf(app).declareActionUnbindable("com.iposprinter.iposprinterservice.IPosPrintService")
        shadowOf(app).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService")
        assertEquals("خدمة الطابعة المدمجة غير متاحة على هذا الجهاز", print("ipos", escPos(10)).message)
        assertEquals("خدمة طابعة سنمي غير متاحة على هذا الجهاز", print("sunmi", escPos(10)).message)
        // A SUNMI device counts as one with a built-in printer even when its service is missing.
        ShadowBuild.setManufacturer("SUNMI")
        @Suppress("UNCHECKED_CAST")
        val info = flutter.call("getPrinterInfo").value as Map<String, Any?>
        // builtIn is sunmi from the manufacturer alone, and paper is null since no service
        // answered.
        assertEquals("sunmi" to null, info["builtIn"] to info["paper"])
    }

    @Test
    fun pngWinsOverRawAsStripsAtMost200High() {
        installIpos(app, ipos)
        // The PNG is printed in place of the raw bytes: its 450 rows go as 200, 200 and 50, never
        // more than 200 high.
        assertEquals(true, print("ipos", escPos(10), png(384, 450)).value)
        assertEquals(listOf("init", "bitmap 384x200", "bitmap 384x200", "bitmap 384x50", "print 160"), ipos.received)
        // Makes BitmapFactory return null for bytes that are not an image, so the job reaches its
        // corrupt-image answer.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        assertEquals("صورة الإيصال تالفة", print("ipos", null, byteArrayOf(1, 2, 3)).message)
    }

    @Test
    fun chunkBytesSplitsIntoPiecesOfAtMostSize() {
        // 1100 bytes in pieces of 512 give 512 + 512 + 76, with the last piece shorter.
        val sizes = PrinterManager.chunkBytes(ByteArray(1100), 512).map { it.size }
        assertEquals(listOf(512, 512, 76), sizes)
        // Empty input gives no pieces, not one empty piece.
        assertEquals(0, PrinterManager.chunkBytes(ByteArray(0), 512).size)
    }
}
