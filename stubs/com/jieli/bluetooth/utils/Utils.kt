// Stand-in for the Jieli RCSP SDK's helpers (com.jieli.bluetooth.utils): the device lookup on the
// Android adapter and the custom command builder.
package com.jieli.bluetooth.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.command.custom.CustomCmd
import com.jieli.bluetooth.bean.parameter.CustomParam

object BluetoothUtil {
    /** The adapter's device for a MAC address; null without an adapter or for a malformed address. */
    @JvmStatic
    fun getRemoteDevice(address: String): BluetoothDevice? {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return null
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null
        return adapter.getRemoteDevice(address)
    }
}

object CommandBuilder {
    /** A custom command (id 255) carrying data, of type 2: it wants the device's response. */
    @JvmStatic
    fun buildCustomCmd(data: ByteArray): CustomCmd = CustomCmd(2, CustomParam(data))
}
