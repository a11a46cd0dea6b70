/*
 * Builds ConnectTask's second attempt: an RFCOMM socket to the UUID's service record without
 * link-level encryption.
 */
package expo.modules.btprinter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.UUID

internal class InsecureRfcommAttempt(
  private val device: BluetoothDevice,
  private val uuid: UUID,
) : () -> BluetoothSocket {
  override fun invoke(): BluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(uuid)
}
