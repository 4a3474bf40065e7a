// Stand-in for the Jieli RCSP SDK's callback types (com.jieli.bluetooth.interfaces.bluetooth): the
// event listener and the command callback.
@file:Suppress("PackageDirectoryMismatch")

package com.jieli.bluetooth.interfaces.bluetooth

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.BleScanMessage
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase

/** Events of the SDK's Bluetooth side; every member defaults to ignoring the event. */
interface IBluetoothEventListener {
    fun onDiscoveryStatus(bBle: Boolean, bStart: Boolean) {}
    fun onDiscovery(device: BluetoothDevice, msg: BleScanMessage) {}
    fun onConnection(device: BluetoothDevice, status: Int) {}
    fun onError(error: BaseError) {}
}

interface RcspCommandCallback {
    fun onCommandResponse(device: BluetoothDevice, cmd: CommandBase<*, *>?)
    fun onErrCode(device: BluetoothDevice, error: BaseError)
}
