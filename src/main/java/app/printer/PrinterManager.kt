/*
 * Handles Flutter method-channel calls for printing and runs each one on a single background
 * thread, posting the result or error back to the main thread. The listing calls return bonded
 * Bluetooth devices and attached USB devices that have a bulk-out endpoint, and getPrinterInfo
 * probes for a built-in printer service. printJob sends the job by target: a Bluetooth RFCOMM
 * socket, a USB bulk transfer, or an integrated printer service that is bound on demand. Raw data
 * is cut up by chunkBytes and images into strips by splitBitmap. The bound service objects are
 * cached in volatile fields, so later jobs reuse a live binding, and the single-threaded executor
 * runs calls one at a time in arrival order.
 */
package app.printer

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.iposprinter.iposprinterservice.IPosPrinterService
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends print jobs to Bluetooth, USB and built-in (iPOS / Sunmi) printers.
 */
class PrinterManager(val context: Context) : MethodChannel.MethodCallHandler {

    @Volatile var iposService: IPosPrinterService? = null
    /**
     * printViaIpos replaces this with a fresh one-count latch before each bind, then waits on it
     * for up to 5 s.
     */
    @Volatile var serviceLatch: CountDownLatch? = null
    /**
     * Cached by connectSunmiService. While it is non-null, that method returns it without binding
     * again.
     */
    @Volatile var sunmiService: SunmiPrinterService? = null

    /**
     * A single thread serializes all work. A slow print delays later listing calls, and the
     * blocking waits (latches, sleeps) happen here rather than on the main thread.
     */
    val executor = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The same connection object is passed to every bindService call in printViaIpos.
     */
    val iposConnection = IposServiceConnection(this)

    /**
     * The same callback instance is handed to every integrated-printer call in printViaIpos.
     */
    val printerCallback = PrinterCallback()

    /**
     * Returns at once. Each path inside the task answers the result exactly once, through either
     * ok or fail.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        executor.execute {
            // Results are posted back on the main thread.
            fun ok(v: Any?) = mainHandler.post { result.success(v) }
            fun fail(code: String, msg: String) =
                mainHandler.post { result.error(code, msg, null) }

            try {
                when (call.method) {
                    "listBluetoothPrinters" -> ok(listBluetoothPrintersOrThrow())
                    "listUsbPrinters" -> ok(listUsbPrinters())
                    "getPrinterInfo" -> ok(getPrinterInfo())
                    "printJob" -> {
                        // printJob returns only after the data has been handed to the transport,
                        // so ok(true) means no exception occurred while sending.
                        printJob(call)
                        ok(true)
                    }
                    else -> fail("UNSUPPORTED", "لم يُدعم هذا الأمر: ${call.method}")
                }
            } catch (e: PrinterException) {
                // PrinterException messages are meant for users and are passed through unchanged.
                fail("PRINTER_ERROR", e.message ?: "خطأ في الطابعة")
            } catch (e: SecurityException) {
                // Must stay ahead of the Throwable catch, or missing Bluetooth/USB permissions
                // would be reported as PRINT_FAILED.
                fail("PERMISSION_DENIED", "لا صلاحية لاستخدام الطابعة")
            } catch (t: Throwable) {
                // Catches everything else, for example IllegalArgumentException from an invalid
                // Bluetooth address.
                fail("PRINT_FAILED", t.message ?: "فشل الطباعة")
            }
        }
    }

    // ───────────────────────── Bluetooth ─────────────────────────

    fun getBluetoothAdapter(): BluetoothAdapter? {
        // The safe cast gives null when the system has no Bluetooth service, so callers see no
        // adapter.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /** Like [listBluetoothPrinters], but fails when Bluetooth is missing or switched off. */
    fun listBluetoothPrintersOrThrow(): List<Map<String, Any?>> {
        // Unlike listBluetoothPrinters, which quietly returns an empty list, this turns a missing
        // or disabled adapter into a user-facing error.
        val adapter = getBluetoothAdapter()
            ?: throw PrinterException("هذا الجهاز بلا بلوتوث")
        if (!adapter.isEnabled) {
            throw PrinterException("شغّل البلوتوث ثم أعد المحاولة")
        }
        return listBluetoothPrinters()
    }

    fun listBluetoothPrinters(): List<Map<String, Any?>> {
        val adapter = getBluetoothAdapter() ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()

        // Only already-paired devices are listed, with no discovery. The descending sort on the
        // Boolean "printer" flag puts likely printers first, and the sort is stable, so bond order
        // is kept within each group.
        return adapter.bondedDevices.map { device ->
            val address = device.address ?: ""
            val deviceName = device.name ?: address

            // Compares against two fixed addresses and two fixed names, ignoring case. A match
            // also forces "printer" to true below.
            val isVirtual = address.equals("00:AA:11:BB:22:CC", ignoreCase = true) ||
                address.equals("00:11:22:33:44:55", ignoreCase = true) ||
                deviceName.equals("IposPrinter", ignoreCase = true) ||
                deviceName.equals("InnerPrinter", ignoreCase = true)

            val bluetoothClass = device.bluetoothClass
            // Heuristic: virtual, an imaging major class, or a name containing any keyword. For
            // example, "MTP-II" matches "mtp", while "Headset" matches nothing and sorts last.
            val isPrinter = isVirtual ||
                bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING ||
                Regex(
                    "print|pos|rpp|mtp|xp-|thermal|طابع",
                    RegexOption.IGNORE_CASE,
                ).containsMatchIn(deviceName)

            mapOf(
                "name" to deviceName,
                "address" to address,
                "printer" to isPrinter,
                "virtual" to isVirtual,
            )
        }.sortedByDescending { it["printer"] as Boolean }
    }

    // ───────────────────────────── USB ───────────────────────────

    fun listUsbPrinters(): List<Map<String, Any?>> {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Keeps only devices that findBulkOutEndpoint accepts and whose device class is not hub.
        return manager.deviceList.values
            // Keep devices with a bulk-out endpoint that are not hubs.
            .filter { findBulkOutEndpoint(it) != null && it.deviceClass != UsbConstants.USB_CLASS_HUB }
            .map { device ->
                val nameOrId = device.productName ?: "USB ${device.vendorId}:${device.productId}"
                val hasPrinterInterface = (0 until device.interfaceCount).any {
                    device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER
                }
                // "id" is the deviceId that printOverUsb later looks up in the live device list.
                mapOf(
                    "id" to device.deviceId,
                    "name" to (nameOrId + if (hasPrinterInterface) "" else " ?"),
                )
            }
    }

    /**
     * Returns the first bulk OUT endpoint, scanning interfaces and then endpoints in index order,
     * together with the index of the interface that owns it. Returns null if there is none. The
     * listing filter and printOverUsb both rely on the same choice.
     */
    fun findBulkOutEndpoint(device: UsbDevice): Pair<Int, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            for (e in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(e)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
                ) {
                    return i to endpoint
                }
            }
        }
        return null
    }

    // ───────────────────── Integrated / Ipos service ─────────────

    fun connectSunmiService(): SunmiPrinterService {
        sunmiService?.let { return it }
        // A new latch for each bind attempt. It is given to the connection object before binding.
        val latch = CountDownLatch(1)
        val connection = SunmiServiceConnection(this, latch)
        // An exception thrown by bindService counts the same as a refused bind.
        val bound = try {
            InnerPrinterManager.getInstance().bindService(context, connection)
        } catch (t: Throwable) {
            false
        }
        if (!bound) throw PrinterException("خدمة طابعة سنمي غير متاحة على هذا الجهاز")
        // The await result is ignored. On a 5 s timeout the null check below produces the error.
        latch.await(5, TimeUnit.SECONDS)
        return sunmiService ?: throw PrinterException(
            "لم تستجب طابعة سنمي. أعد تشغيل الجهاز ثم جرّب",
        )
    }

    /**
     * A service is available when at least one service resolves for this action in this package.
     * Any exception counts as unavailable.
     */
    fun isServiceAvailable(packageName: String, intentAction: String): Boolean {
        return try {
            val intent = Intent(intentAction).setPackage(packageName)
            context.packageManager.queryIntentServices(intent, 0).isNotEmpty()
        } catch (t: Throwable) {
            false
        }
    }

    fun getPrinterInfo(): Map<String, Any?> {
        // Probe the ways the integrated printer can be reached.
        val iposAvailable = isServiceAvailable(
            "com.iposprinter.iposprinterservice",
            "com.iposprinter.iposprinterservice.IPosPrintService",
        )
        // Checked only when the iPOS service is absent, so "ipos" takes precedence. A SUNMI
        // manufacturer string also counts, even if the service query fails.
        val sunmiAvailable = !iposAvailable && (
            isServiceAvailable(
                "woyou.aidlservice.jiuiv5",
                "woyou.aidlservice.jiuiv5.IWoyouService",
            ) ||
                Build.MANUFACTURER.contains("SUNMI", ignoreCase = true)
            )

        val builtIn = when {
            iposAvailable -> "ipos"
            sunmiAvailable -> "sunmi"
            else -> null
        }

        // The iPOS case uses a fixed width of 58. For the Sunmi case, the width comes from calling
        // "getPrinterPaper" by reflection on the bound service.
        var paperWidth: Int? = if (iposAvailable) 58 else null
        if (sunmiAvailable) {
            paperWidth = try {
                // A side effect: probing info binds the Sunmi service and caches it in
                // sunmiService for later jobs.
                val service = connectSunmiService()
                // An Int of 2 gives 80 and any other Int gives 58. A String starting with "80",
                // such as "80mm", gives 80, and any other String gives 58. Other types, and any
                // failure, give null.
                when (val p = service.javaClass
                    .getMethod("getPrinterPaper")
                    .invoke(service)) {
                    is Int -> if (p == 2) 80 else 58
                    is String -> if (p.startsWith("80")) 80 else 58
                    else -> null
                }
            } catch (t: Throwable) {
                null
            }
        }

        // The quiet listing is guarded as well, because a missing Bluetooth permission can still
        // throw.
        val bondedList = try {
            listBluetoothPrinters()
        } catch (t: Throwable) {
            emptyList<Map<String, Any?>>()
        }
        // The first bonded device flagged virtual, or null if there is none.
        val virtual = bondedList.find { it["virtual"] == true }

        return mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "android" to Build.VERSION.RELEASE,
            "builtIn" to builtIn,
            "paper" to paperWidth,
            "virtualBt" to virtual,
        )
    }

    // ───────────────────────── Printing ──────────────────────────

    fun printJob(call: MethodCall) {
        val target = call.argument<String>("target")
        val raw = call.argument<ByteArray?>("raw")
        // Only mode "bitmap" reads "png". In any other mode the image bytes are ignored even if
        // sent.
        val imageMode = call.argument<String?>("mode") == "bitmap"
        val png = if (imageMode) call.argument<ByteArray?>("png") else null

        // "bt" and "usb" need raw bytes. The integrated targets accept either form and prefer png
        // when both are present.
        when (target) {
            "bt" -> {
                val address = call.argument<String?>("address")
                    ?: throw PrinterException("اختر طابعة البلوتوث")
                val bytes = raw ?: throw PrinterException("لا شيء للطباعة")
                printOverBluetooth(address, bytes)
            }
            "usb" -> {
                val deviceId = call.argument<Int?>("usbId")
                    ?: throw PrinterException("اختر طابعة USB")
                val bytes = raw ?: throw PrinterException("لا شيء للطباعة")
                printOverUsb(deviceId, bytes)
            }
            "ipos" -> printViaIpos(raw, png)
            "sunmi" -> printViaSunmi(raw, png)
            else -> throw PrinterException("طابعة غير معروفة: $target")
        }
    }

    // ── Bluetooth ──

    private fun printOverBluetooth(address: String, bytes: ByteArray) {
        val adapter = getBluetoothAdapter()
            ?: throw PrinterException("هذا الجهاز بلا بلوتوث")
        if (!adapter.isEnabled) {
            throw PrinterException("شغّل البلوتوث ثم أعد الطباعة")
        }

        // getRemoteDevice rejects a malformed address with IllegalArgumentException. That happens
        // outside the try below, so it surfaces as PRINT_FAILED.
        val device = adapter.getRemoteDevice(address)
        try {
            // Cancelling discovery before connecting follows platform guidance, since discovery
            // slows RFCOMM connections. A failure here must not abort the print.
            adapter.cancelDiscovery()
        } catch (_: Throwable) {
            // ignore discovery cancellation failures
        }

        // Declared outside the try so the finally block can close the socket that connected.
        var socket: BluetoothSocket? = null
        try {
            // Tries three sockets in turn: secure SPP, insecure SPP, then reflective channel 1.
            // Each failed attempt closes its own socket through connectOrClose.
            val connected: BluetoothSocket = try {
                // 1) Standard SPP secure socket.
                device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID).connectOrClose()
            } catch (_: Throwable) {
                try {
                    // 2) Insecure variant.
                    device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID).connectOrClose()
                } catch (_: Throwable) {
                    // 3) Last resort: createRfcommSocket on channel 1 via reflection.
                    (device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        .invoke(device, 1) as BluetoothSocket)
                        .connectOrClose()
                }
            }
            socket = connected

            val outputStream = connected.outputStream
            // For example, 2000 bytes are sent as 512, 512, 512 and 464 bytes, each flushed and
            // followed by a 12 ms pause.
            chunkBytes(bytes, 512).forEach {
                outputStream.write(it)
                outputStream.flush()
                // Short pause after each chunk.
                Thread.sleep(12)
            }
            // Pauses before the finally block closes the socket.
            Thread.sleep(400)
        } catch (e: PrinterException) {
            // PrinterException and SecurityException are rethrown unchanged so onMethodCall can
            // map them. Any other failure becomes the generic Bluetooth message.
            throw e
        } catch (e: SecurityException) {
            throw e
        } catch (_: Throwable) {
            throw PrinterException("تعذّر الاتصال بالطابعة عبر البلوتوث. تأكد أنها مشغلة وقريبة")
        } finally {
            // Errors while closing are ignored so they cannot replace the outcome of the try
            // block.
            try {
                socket?.close()
            } catch (_: Throwable) {
            }
        }
    }

    /** Connects, or closes this socket and rethrows, so that a failed attempt leaves no socket open. */
    private fun BluetoothSocket.connectOrClose(): BluetoothSocket = apply {
        // Only the first connect error is propagated. An error from close is swallowed.
        try {
            connect()
        } catch (e: Throwable) {
            try {
                close()
            } catch (_: Throwable) {
            }
            throw e
        }
    }

    // ── USB ──

    private fun printOverUsb(deviceId: Int, bytes: ByteArray) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Looked up again by deviceId, so an unplugged device fails here with a clear message.
        val device = manager.deviceList.values.firstOrNull { it.deviceId == deviceId }
            ?: throw PrinterException("طابعة USB غير موصولة")

        // Ask for permission the first time we touch this device.
        val hasPerm = if (manager.hasPermission(device)) {
            true
        } else {
            // The permission handshake: the receiver is expected to set granted and release the
            // latch when the broadcast arrives.
            val latch = CountDownLatch(1)
            val granted = AtomicBoolean()
            val receiver = UsbPermissionReceiver(granted, latch)
            // This action must match the one in the PendingIntent below, or the receiver never
            // hears the reply.
            val filter = IntentFilter("com.example.receipts.USB_PERMISSION")
            // From Android 13 a receiver must declare whether it is exported. Here it is not
            // exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            // From Android 12 a PendingIntent needs a mutability flag. It is mutable so the system
            // can add the result extras.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
            try {
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent("com.example.receipts.USB_PERMISSION").setPackage(context.packageName),
                    flags,
                )
                manager.requestPermission(device, pendingIntent)
                // Waits up to 30 s for the user to answer. On a timeout, granted stays false and
                // the job fails.
                latch.await(30, TimeUnit.SECONDS)
            } finally {
                try {
                    // The receiver is unregistered whether the wait succeeded, timed out or threw.
                    context.unregisterReceiver(receiver)
                } catch (_: Throwable) {
                }
            }
            granted.get()
        }

        if (!hasPerm) {
            throw PrinterException("لم يُسمح للتطبيق باستخدام طابعة USB")
        }

        // Uses the same endpoint choice as the listing, along with the interface it belongs to.
        val (interfaceIndex, bulkEndpoint) = findBulkOutEndpoint(device)
            ?: throw PrinterException("هذا الجهاز ليس طابعة")

        val connection = manager.openDevice(device)
            ?: throw PrinterException("تعذّر فتح طابعة USB")
        try {
            val usbInterface = device.getInterface(interfaceIndex)
            // With force set to true, any kernel driver bound to the interface is detached.
            connection.claimInterface(usbInterface, true)
            // Sent in 16 KiB chunks with a 5 s timeout each. For example, 40000 bytes go out as
            // 16384, 16384 and 7232.
            for (chunk in chunkBytes(bytes, 16 * 1024)) {
                val sent = connection.bulkTransfer(bulkEndpoint, chunk, chunk.size, 5000)
                if (sent < 0) throw PrinterException("انقطع الإرسال إلى طابعة USB")
            }
            // The interface is released only on success. close in the finally block runs on every
            // path.
            connection.releaseInterface(usbInterface)
        } finally {
            connection.close()
        }
    }

    // ── Integrated (IposPrinter / InnerPrinter) ──

    private fun printViaIpos(raw: ByteArray?, png: ByteArray?) {
        var printer = iposService
        // The cached service is reused only if its binder is still alive. Otherwise the service is
        // bound again.
        if (printer == null || !printer.asBinder().isBinderAlive) {
            // Bind on demand and wait for the service to connect.
            val latch = CountDownLatch(1)
            // The latch is published before bindService so the connection can release it as soon
            // as the service connects.
            serviceLatch = latch
            val intent = Intent("com.iposprinter.iposprinterservice.IPosPrintService")
                .setPackage("com.iposprinter.iposprinterservice")
            val ok = context.bindService(intent, iposConnection, Context.BIND_AUTO_CREATE)
            if (!ok) {
                throw PrinterException("خدمة الطابعة المدمجة غير متاحة على هذا الجهاز")
            }
            latch.await(5, TimeUnit.SECONDS)
            printer = iposService
                ?: throw PrinterException(
                    "لم تستجب خدمة الطابعة المدمجة. أعد تشغيل الجهاز ثم جرّب",
                )
        }

        // Wait up to ~8 s for the printer to become ready.
        val deadline = System.currentTimeMillis() + 8_000
        // Polls every 250 ms. Status 0 proceeds, statuses 1, 2 and 3 fail at once, and 4 or any
        // other value retries until 8 s have passed, which is about 32 polls.
        while (true) {
            when (printer.getPrinterStatus()) {
                0 -> break
                1 -> throw PrinterException(
                    "انتهى الورق. ركّب لفة جديدة ثم أعد الطباعة",
                )
                2, 3 -> throw PrinterException(
                    "رأس الطابعة ساخن. انتظر دقيقة ثم أعد الطباعة",
                )
                4 -> if (System.currentTimeMillis() > deadline) {
                    throw PrinterException("الطابعة مشغولة، أعد المحاولة بعد لحظات")
                }
                else -> if (System.currentTimeMillis() > deadline) {
                    throw PrinterException("الطابعة المدمجة أبلغت عن خطأ غير معروف")
                }
            }
            Thread.sleep(250)
        }

        // Order: init, then content, then perform print. The perform step runs even when neither
        // png nor raw was given.
        printer.printerInit(printerCallback)
        when {
            // When both are present, the image wins and raw is ignored.
            png != null -> {
                splitBitmap(png).forEach {
                    printer.printBitmap(
                        1,
                        8,
                        it,
                        printerCallback,
                    )
                }
            }
            // Raw data goes out in 4096-byte pieces, for example 9000 bytes as 4096, 4096 and 808.
            raw != null -> chunkBytes(raw, 4096).forEach { printer.printRawData(it, printerCallback) }
        }
        printer.printerPerformPrint(160, printerCallback)
    }

    // ── Integrated (Sunmi SDK) ──

    private fun printViaSunmi(raw: ByteArray?, png: ByteArray?) {
        val printer = connectSunmiService()
        // Only statuses 4, 5, 6 and 505 abort. Every other value prints at once, with no waiting
        // loop as in the iPOS path.
        when (printer.updatePrinterState()) {
            4 ->
                throw PrinterException("انتهى الورق. ركّب لفة جديدة ثم أعد الطباعة")
            5 ->
                throw PrinterException("رأس الطابعة ساخن. انتظر دقيقة ثم أعد الطباعة")
            6 ->
                throw PrinterException("غطاء الطابعة مفتوح")
            505 ->
                throw PrinterException("هذا الجهاز بلا طابعة مدمجة")
            else -> Unit
        }

        printer.printerInit(null)
        when {
            png != null -> splitBitmap(png).forEach { printer.printBitmap(it, null) }
            raw != null -> chunkBytes(raw, 4096).forEach { printer.sendRAWData(it, null) }
        }
        // Feeds three lines before cutting. A failure to cut is ignored, so the job still counts
        // as printed.
        printer.lineWrap(3, null)
        try {
            printer.cutPaper(null)
        } catch (_: Throwable) {
        }
    }

    /** Decodes a PNG and splits it into horizontal strips at most 200 pixels high. */
    fun splitBitmap(pngBytes: ByteArray): List<Bitmap> {
        // Undecodable bytes give null, which becomes a user-facing error.
        val full = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size)
            ?: throw PrinterException("صورة الإيصال تالفة")
        val strips = mutableListOf<Bitmap>()
        var y = 0
        while (y < full.height) {
            // For example, an image 450 px high gives strips of 200, 200 and 50. An image of
            // height 0 gives an empty list.
            val h = minOf(200, full.height - y)
            strips.add(Bitmap.createBitmap(full, 0, y, full.width, h))
            y += h
        }
        return strips
    }

    // ───────────────────────── helpers ───────────────────────────

    companion object {
        // Serial Port Profile UUID.
        val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Splits a byte array into [ArrayList] of chunks no larger than [size]. */
        fun chunkBytes(bytes: ByteArray, size: Int): ArrayList<ByteArray> {
            // Size must be positive, or the loop below would never advance. Empty input gives an
            // empty list.
            require(size > 0) { "Step must be positive, was: $size." }
            val chunks = ArrayList<ByteArray>()
            var offset = 0
            while (offset < bytes.size) {
                // For example, 10 bytes with size 4 give chunks of 4, 4 and 2. Each chunk is a
                // copy of its range.
                val end = minOf(offset + size, bytes.size)
                chunks.add(bytes.copyOfRange(offset, end))
                offset = end
            }
            return chunks
        }
    }
}
