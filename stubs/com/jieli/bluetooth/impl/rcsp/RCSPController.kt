// Stand-in for the Jieli RCSP SDK's controller (com.jieli.bluetooth.impl.rcsp) and the device
// behind it: events reach the registered callbacks, and what is sent to the device is kept in
// received, a command answered with replyStatus (0 unless set).
package com.jieli.bluetooth.impl.rcsp

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.jieli.bluetooth.bean.BluetoothOption
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.impl.JL_BluetoothManager
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback

open class RCSPController private constructor() {
    private var bluetoothManager: JL_BluetoothManager? = null
    val received = ArrayList<CommandBase<*, *>>()
    var replyStatus = 0

    fun getBluetoothManager(): JL_BluetoothManager? = bluetoothManager

    fun addBTRcspEventCallback(callback: BTRcspEventCallback) {
        bluetoothManager?.addEventListener(callback)
    }

    fun getUsingDevice(): BluetoothDevice? = bluetoothManager?.usingDevice

    fun sendRcspCommand(device: BluetoothDevice, cmd: CommandBase<*, *>, callback: RcspCommandCallback?) {
        if (device != getUsingDevice()) {
            callback?.onErrCode(device, BaseError(1, "device not connected"))
            return
        }
        received.add(cmd)
        cmd.setStatus(replyStatus)
        callback?.onCommandResponse(device, cmd)
    }

    fun sendRcspResponse(device: BluetoothDevice, cmd: CommandBase<*, *>) {
        received.add(cmd)
    }

    /** The device side: a frame the device sends reaches every RCSP event callback. */
    fun deliverDeviceCommand(device: BluetoothDevice, cmd: CommandBase<*, *>?) {
        val listeners = bluetoothManager?.listeners ?: return
        listeners.filterIsInstance<BTRcspEventCallback>().forEach { it.onDeviceCommand(device, cmd) }
    }

    companion object {
        private var instance: RCSPController? = null

        @JvmStatic
        fun getInstance(): RCSPController = instance ?: RCSPController().also { instance = it }

        @JvmStatic
        fun isInit(): Boolean = instance?.bluetoothManager != null

        @JvmStatic
        fun init(context: Context, option: BluetoothOption) {
            val controller = getInstance()
            if (controller.bluetoothManager == null) controller.bluetoothManager = JL_BluetoothManager(option)
        }
    }
}
