/*
 * Adapts the Jieli RCSP SDK's event callback to assignable function hooks, each a no-op by
 * default, so that code holding the listener can attach scan, discovery, connection, command and
 * error handlers without subclassing. Discovery status is filtered, so only the end of a scan is
 * passed on.
 */
package uts.sdk.modules.uniJieliRcsp

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.BleScanMessage
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback

open class RcspEventListener : BTRcspEventCallback() {
  var hookScanEnd: () -> Unit = {}
  var hookDiscovery: (device: BluetoothDevice, msg: BleScanMessage) -> Unit = { _, _ -> }
  var hookConnection: (device: BluetoothDevice, status: Int) -> Unit = { _, _ -> }
  var hookDeviceCommand: (device: BluetoothDevice, cmd: CommandBase<*, *>?) -> Unit = { _, _ -> }
  var hookError: (error: BaseError) -> Unit = {}
  override fun onDiscoveryStatus(bBle: Boolean, bStart: Boolean) {
    // Scan starts are ignored whether or not bBle is set, so a BLE scan end and a classic scan end
    // both call hookScanEnd.
    if(bStart) {
      return
    } else {
      hookScanEnd()
    }
  }
  override fun onDiscovery(device: BluetoothDevice, msg: BleScanMessage) {
    hookDiscovery(device, msg)
  }
  override fun onConnection(device: BluetoothDevice, status: Int) {
    hookConnection(device, status)
  }
  override fun onError(error: BaseError) {
    hookError(error)
  }
  override fun onDeviceCommand(device: BluetoothDevice, cmd: CommandBase<*, *>?) {
    hookDeviceCommand(device, cmd)
  }
}
