/*
 * Builds the last attempt by calling createRfcommSocket(int) through reflection on channel 1;
 * ConnectTask skips it if this throws.
 */
package expo.modules.btprinter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

internal class ReflectiveRfcommAttempt(
  private val device: BluetoothDevice,
) : () -> BluetoothSocket {
  override fun invoke() = device.javaClass
    .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
    .invoke(device, 1) as BluetoothSocket
}
