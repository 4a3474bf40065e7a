// Stand-in for the Jieli RCSP SDK (com.jieli.bluetooth.interfaces.rcsp.callback): the RCSP event
// callback, a Bluetooth event listener that also hears the frames a device sends.
@file:Suppress("PackageDirectoryMismatch")

package com.jieli.bluetooth.interfaces.rcsp.callback

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener

abstract class BTRcspEventCallback : IBluetoothEventListener {
    open fun onDeviceCommand(device: BluetoothDevice, cmd: CommandBase<*, *>?) {}
}
