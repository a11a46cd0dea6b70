/*
 * Builds ConnectTask's first attempt: a secure RFCOMM socket to the device's service record for
 * the UUID.
 */
package expo.modules.btprinter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.UUID

internal class SecureRfcommAttempt(
  private val device: BluetoothDevice,
  private val uuid: UUID,
) : () -> BluetoothSocket {
  override fun invoke(): BluetoothSocket = device.createRfcommSocketToServiceRecord(uuid)
}
