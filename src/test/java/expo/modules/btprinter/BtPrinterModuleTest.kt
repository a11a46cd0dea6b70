/*
 * Tests the BtPrinter module against Robolectric's Bluetooth shadows and real loopback TCP
 * sockets. It covers adapter availability, paired-device listing, connecting with an insecure
 * fallback, writing while connected, raw TCP printing, and the module's chunked writes and drain
 * times. Failures are compared by the CodedException code.
 */
package expo.modules.btprinter

import android.bluetooth.BluetoothManager
import expo.modules.kotlin.exception.CodedException
import expo.modules.robolectric.AndroidHost
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BtPrinterModuleTest {
  private val launched = AndroidHost.launch()
  private val host = launched.second
  private val adapter = launched.first.getSystemService(BluetoothManager::class.java)!!.adapter
  /**
   * The standard Serial Port Profile UUID, the service the printer socket is looked up by.
   */
  private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  private val mac = "00:11:22:33:44:55"

  private fun call(fn: String, vararg args: Any?) = host.call("BtPrinter", fn, *args)

  private fun rejects(code: String, fn: String, vararg args: Any?) =
    assertEquals(code, assertThrows(CodedException::class.java) { call(fn, *args) }.code)

  /**
   * Repeatable bytes: each index times 7, wrapped into a byte.
   */
  private fun bytes(n: Int) = ByteArray(n) { (it * 7).toByte() }

  private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

  @Test
  fun availabilityFollowsTheAdapter() {
    shadowOf(adapter).setEnabled(true)
    assertEquals(true, call("isAvailable"))
    assertEquals(true, call("isEnabled"))
    shadowOf(adapter).setEnabled(false)
    assertEquals(false, call("isEnabled"))
    // With no Bluetooth support, isAvailable turns false and listing paired devices is refused.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertEquals(false, call("isAvailable"))
    rejects("ERR_BT_UNAVAILABLE", "listPairedDevices")
  }

  @Test
  fun listPairedDevicesNamesNamelessByAddress() {
    val named = ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName("Printer") }
    // A device without a name is listed under its address. The order follows the linkedSetOf
    // order.
    val nameless = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")
    shadowOf(adapter).setBondedDevices(linkedSetOf(named, nameless))
    assertEquals(
      listOf(
        mapOf("name" to "Printer", "address" to mac),
        mapOf("name" to "66:77:88:99:AA:BB", "address" to "66:77:88:99:AA:BB"),
      ),
      call("listPairedDevices"),
    )
  }

  @Test
  fun connectFallsBackToInsecureWhenSecureFails() {
    shadowOf(adapter).setEnabled(true)
    // Robolectric hands out one secure socket; closed, its connect throws.
    adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(spp).close()
    assertEquals(null, call("connect", mac))
  }

  @Test
  fun connectRejectsAMalformedAddressOrMissingRadio() {
    shadowOf(adapter).setEnabled(true)
    // "printer" is not a MAC address, so connect is refused with ERR_BT_CONNECT. Without a radio,
    // the code is ERR_BT_UNAVAILABLE.
    rejects("ERR_BT_CONNECT", "connect", "printer")
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    rejects("ERR_BT_UNAVAILABLE", "connect", mac)
  }

  @Test
  fun writeSendsDecodedBytesWhileConnected() {
    shadowOf(adapter).setEnabled(true)
    val data = bytes(1200)
    // A write before any connect is refused.
    rejects("ERR_BT_WRITE", "write", b64(data))
    assertEquals(null, call("connect", mac))
    // Robolectric hands out the same socket for this device and UUID, so this sink receives what
    // the module writes.
    val sink = shadowOf(adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(spp)).outputStreamSink
    // Reads on another thread until all 1200 bytes arrive, waiting at most 10 s below.
    val read = CompletableFuture.supplyAsync { sink.readNBytes(data.size) }
    call("write", b64(data))
    assertArrayEquals(data, read.get(10, TimeUnit.SECONDS))
    call("disconnect")
    // After disconnect, writes are refused again.
    rejects("ERR_BT_WRITE", "write", b64(data))
  }

  @Test
  fun writeTcpDeliversOrIsRefused() {
    val data = bytes(1200)
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
      val got = CompletableFuture.supplyAsync { server.accept().use { it.getInputStream().readBytes() } }
      assertEquals(null, call("writeTcp", "127.0.0.1", server.localPort, b64(data)))
      assertArrayEquals(data, got.get(10, TimeUnit.SECONDS))
    }
    // The port comes from a server closed at once, so nothing listens there and the connect is
    // refused.
    val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    rejects("ERR_NET_REFUSED", "writeTcp", "127.0.0.1", closed, b64(data))
  }

  @Test
  fun writePacedChunksAndDrainIsCapped() {
    val module = BtPrinterModule()
    val writes = mutableListOf<Int>()
    val out = object : ByteArrayOutputStream() {
      override fun write(b: ByteArray, off: Int, len: Int) { writes += len; super.write(b, off, len) }
    }
    module.writePaced(out, bytes(1200))
    module.writePaced(out, ByteArray(0))
    // 1200 bytes go out as 512, 512 and 1200 - 1024 = 176. The empty array writes nothing.
    assertEquals(listOf(512, 512, 176), writes)
    assertArrayEquals(bytes(1200), out.toByteArray())
    // Drain times for 0, 3000 and 200,000 bytes: 300, 400 and 4000 ms. The largest size hits the
    // 4000 ms cap.
    assertEquals(listOf(300L, 400L, 4000L), listOf(0, 3000, 200_000).map(module::drainMillis))
  }
}
