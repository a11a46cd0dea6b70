package expo.modules.btprinter

import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

internal class WriteTcpTask(
  private val host: String,
  private val port: Int,
  private val data: String,
  private val module: BtPrinterModule,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    // Created outside the try so finally can close it even when connect fails.
    val socket = Socket()
    try {
      // 5 s caps on connecting and on reads.
      socket.connect(InetSocketAddress(host, port), 5000)
      socket.soTimeout = 5000
      // Disable Nagle so every byte we write gets pushed to the wire immediately.
      socket.tcpNoDelay = true
      val bytes = Base64.decode(data, Base64.NO_WRAP)
      module.writePaced(socket.getOutputStream(), bytes)
      // Signal end-of-stream to the printer with a half-close.
      socket.shutdownOutput()
      // Read until the printer closes its end. Swallow timeouts so a
      // printer that doesn't reply isn't treated as failure.
      try {
        // The timeout applies to each read, so a printer that keeps sending extends the wait.
        // Bytes read are discarded.
        socket.soTimeout = 1500
        while (socket.getInputStream().read() != -1) { /* drain */ }
      } catch (e: SocketTimeoutException) {
        // expected when the printer doesn't acknowledge back
      }
      promise.resolve(null)
    } catch (e: SocketTimeoutException) {
      // Reached by the 5 s connect timeout, because the drain's timeout is caught above.
      promise.reject(CodedException("ERR_NET_TIMEOUT", "The printer did not respond.", e))
    } catch (e: ConnectException) {
      // ConnectException and SocketTimeoutException are both IOExceptions, so they must be caught
      // before the general clause.
      promise.reject(CodedException("ERR_NET_REFUSED", "The printer refused the connection.", e))
    } catch (e: IOException) {
      promise.reject(CodedException("ERR_NET_WRITE", "Could not reach the network printer: ${e.message}", e))
    } finally {
      // Closes on every path, success included, so each job uses a fresh socket.
      try { socket.close() } catch (e: IOException) { /* best-effort */ }
    }
  }
}
