/*
 * Adapts the SDK's RcspCommandCallback to two assignable hooks: the command response goes to
 * hookResponse and an error goes to hookError, and the device argument is dropped in both cases.
 */
package uts.sdk.modules.uniJieliRcsp

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback

open class SendRcspCallback : RcspCommandCallback {
  var hookResponse: (cmd: CommandBase<*, *>?) -> Unit = {}

  var hookError: (error: BaseError) -> Unit = {}

  /**
   * cmd may be null, so hookResponse must handle a missing command.
   */
  override fun onCommandResponse(device: BluetoothDevice, cmd: CommandBase<*, *>?) {
    hookResponse(cmd)
  }
  override fun onErrCode(device: BluetoothDevice, error: BaseError) {
    hookError(error)
  }
}
