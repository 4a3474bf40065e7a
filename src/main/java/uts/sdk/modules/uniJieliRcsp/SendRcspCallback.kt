package uts.sdk.modules.uniJieliRcsp

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback

/**
 * The device argument is dropped, so hooks see only the response or the error.
 */
open class SendRcspCallback : RcspCommandCallback {
  var hookResponse: (c: CommandBase<*, *>?) -> Unit = {}

  var hookError: (code: BaseError) -> Unit = {}

  /**
   * c may be null, so hookResponse must handle a missing command.
   */
  override fun onCommandResponse(d: BluetoothDevice, c: CommandBase<*, *>?) {
    hookResponse(c)
  }
  override fun onErrCode(d: BluetoothDevice, error: BaseError) {
    hookError(error)
  }
}
