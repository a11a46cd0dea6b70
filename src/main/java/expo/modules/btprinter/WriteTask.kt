/*
 * Sends one Base64 print job over the module's shared Bluetooth socket on a worker thread. It
 * decodes the data, writes it in paced chunks, sleeps for the drain time and then resolves. I/O
 * errors and interruption reject with ERR_BT_WRITE.
 */
package expo.modules.btprinter

import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.io.IOException

internal class WriteTask(
  private val module: BtPrinterModule,
  private val data: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      val s = module.socket
        ?: throw IOException("Not connected to a printer.")
      val bytes = Base64.decode(data, Base64.NO_WRAP)
      // For 3000 decoded bytes, the wait after writing is 300 + 3000/30 = 400 ms.
      module.writePaced(s.outputStream, bytes)
      // Give the written bytes time to drain before the caller may disconnect().
      Thread.sleep(module.drainMillis(bytes.size))
      promise.resolve(null)
    } catch (e: IOException) {
      promise.reject(CodedException("ERR_BT_WRITE", "Could not send to the printer: ${e.message}", e))
    } catch (e: InterruptedException) {
      promise.reject(CodedException("ERR_BT_WRITE", "Printing was interrupted.", e))
    }
  }
}
