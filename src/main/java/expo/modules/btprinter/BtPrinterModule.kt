package expo.modules.btprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.io.OutputStream

/**
 * Sends ESC/POS bytes to a Bluetooth Classic (RFCOMM/SPP) printer or to a network printer over TCP.
 * JS hands the bytes over as Base64; this module decodes them to a raw byte array and streams them
 * to the socket.
 *
 * Only one Bluetooth printer connection is kept open at a time.
 */
class BtPrinterModule : Module() {
  // The open Bluetooth printer connection, kept between print jobs.
  internal var socket: BluetoothSocket? = null

  override fun definition() = ModuleDefinition {
    Name("BtPrinter")

    /** True when the device has a Bluetooth radio. */
    AsyncFunction("isAvailable") {
      // Returns false rather than rejecting when there is no radio.
      adapter() != null
    }

    /** True when the Bluetooth radio is switched on. */
    AsyncFunction("isEnabled") {
      adapter()?.isEnabled == true
    }

    /**
     * Lists paired (bonded) devices as name/address maps; the name falls back to the address.
     */
    AsyncFunction("listPairedDevices") {
      // A null bonded set becomes an empty list. With no radio this rejects with
      // ERR_BT_UNAVAILABLE.
      requireAdapter().bondedDevices.orEmpty().map { device ->
        mapOf(
          "name" to (device.name ?: device.address),
          "address" to device.address,
        )
      }
    }

    /**
     * Opens an SPP connection to the printer at [address] (a MAC address). Rejects if permission
     * is missing or the printer doesn't answer.
     */
    AsyncFunction("connect") { address: String, promise: Promise ->
      // Blocking connect runs off the JS thread; the promise is settled from there.
      Thread(ConnectTask(this@BtPrinterModule, address, promise)).start()
    }

    /** Sends [data] — a Base64 string of raw ESC/POS bytes — to the connected printer. */
    AsyncFunction("write") { data: String, promise: Promise ->
      Thread(WriteTask(this@BtPrinterModule, data, promise)).start()
    }

    /**
     * Sends [data] (Base64 of raw ESC/POS bytes) to a network (LAN/Wi-Fi) printer at [host]:[port].
     * Opens a fresh TCP socket, streams the bytes, then closes. Rejects on
     * unreachable host, refused/timed-out connection, or a failed write.
     */
    AsyncFunction("writeTcp") { host: String, port: Int, data: String, promise: Promise ->
      Thread(WriteTcpTask(host, port, data, this@BtPrinterModule, promise)).start()
    }

    /** Closes the current printer connection, if any. */
    AsyncFunction("disconnect") {
      disconnectQuietly()
    }
  }

  /** Writes [bytes] in chunks of [CHUNK] bytes with a short pause of [PACE_MS] between them. */
  @Throws(IOException::class)
  internal fun writePaced(out: OutputStream, bytes: ByteArray) {
    // Example: 1200 bytes go out as 512, 512 and 176 with two 8 ms pauses. There is no pause after
    // the last chunk, and an empty array writes nothing.
    var off = 0
    while (off < bytes.size) {
      val len = minOf(CHUNK, bytes.size - off)
      // Each chunk is flushed before the pause, so the pacing applies on the stream rather than
      // inside a buffer.
      out.write(bytes, off, len)
      out.flush()
      off += len
      if (off < bytes.size) Thread.sleep(PACE_MS)
    }
  }

  /** Total time to wait after writing [size] bytes: 300 ms plus 1 ms per 30 bytes, capped
      at 4 s. */
  internal fun drainMillis(size: Int): Long = minOf(4000L, 300L + size / 30L)

  // region socket helpers

  private fun adapter(): BluetoothAdapter? =
    appContext.reactContext?.getSystemService(BluetoothManager::class.java)?.adapter

  internal fun requireAdapter(): BluetoothAdapter =
    adapter() ?: throw CodedException("ERR_BT_UNAVAILABLE", "This device has no Bluetooth radio.", null)

  /** Connect with a watchdog: a background timer closes the socket after [timeoutMs] if it
      is still not connected, which makes the blocked connect throw. */
  internal fun connectWithTimeout(s: BluetoothSocket, timeoutMs: Long): Boolean {
    // Checking isConnected keeps a timer that wakes just after a successful connect from closing a
    // live socket.
    val watchdog = Thread {
      try {
        Thread.sleep(timeoutMs)
        if (!s.isConnected) s.close()
      } catch (e: Exception) {
        // interrupted on success — nothing to do
      }
    }
    watchdog.start()
    return try {
      s.connect()
      true
    } catch (e: IOException) {
      // A failed attempt must not leave a half-open socket behind before the next attempt starts.
      try { s.close() } catch (e: IOException) { }
      false
    } finally {
      // Runs on success and failure alike, so an interrupted timer never closes the socket later.
      watchdog.interrupt()
    }
  }

  internal fun disconnectQuietly() {
    try {
      socket?.close()
    } catch (e: IOException) {
      // best-effort close
    }
    // Cleared even when close() throws, so a later write reports "not connected" instead of using
    // a dead socket.
    socket = null
  }

  private companion object {
    /**
     * Example: a 2048-byte job is four chunks with three pauses, about 24 ms of pacing.
     */
    private const val CHUNK = 512
    private const val PACE_MS = 8L
  }

  // endregion
}
