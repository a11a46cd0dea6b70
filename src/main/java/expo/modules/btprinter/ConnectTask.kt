/*
 * Runs one connect request on a worker thread. It drops any earlier connection, then tries three
 * socket factories in order, keeping the first socket that connects within 8 s as the module's
 * shared socket. It then resolves or rejects the promise.
 */
package expo.modules.btprinter

import android.bluetooth.BluetoothSocket
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.io.IOException
import java.util.UUID

internal class ConnectTask(
  private val module: BtPrinterModule,
  private val address: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      // Closing first means a failed connect leaves the module with no socket at all, not the old
      // one.
      module.disconnectQuietly()
      val device = module.requireAdapter().getRemoteDevice(address)
      val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

      // 1) secure RFCOMM with the standard SPP UUID.
      // 2) insecure variant of the same, without link-level encryption.
      // 3) hidden createRfcommSocket on channel 1, called by reflection.
      module.requireAdapter().cancelDiscovery()
      val attempts: List<() -> BluetoothSocket> = listOf(
        SecureRfcommAttempt(device, sppUuid),
        InsecureRfcommAttempt(device, sppUuid),
        ReflectiveRfcommAttempt(device),
      )

      // A factory that throws is skipped. A socket that fails to connect swaps the error for a
      // generic message, so the rejection reports only the last failure.
      var lastError: Exception? = null
      for (attempt in attempts) {
        val socket = try {
          attempt()
        } catch (e: Exception) {
          lastError = e
          continue
        }
        if (module.connectWithTimeout(socket, 8000)) {
          module.socket = socket
          promise.resolve(null)
          return
        }
        lastError = IOException("No answer from the printer.")
      }
      throw IOException(lastError?.message ?: "No answer from the printer.")
    } catch (e: IOException) {
      module.disconnectQuietly()
      promise.reject(CodedException("ERR_BT_CONNECT", "Could not connect: ${e.message}", e))
    } catch (e: SecurityException) {
      // A missing Bluetooth permission rejects with its own code and skips the cleanup done for
      // IOException.
      promise.reject(CodedException("ERR_BT_PERMISSION", "Bluetooth permission is required.", e))
    } catch (e: CodedException) {
      // ERR_BT_UNAVAILABLE when the device has no Bluetooth radio.
      promise.reject(e)
    } catch (e: IllegalArgumentException) {
      // getRemoteDevice refuses a malformed address.
      promise.reject(CodedException("ERR_BT_CONNECT", "Could not connect: ${e.message}", e))
    }
  }
}
