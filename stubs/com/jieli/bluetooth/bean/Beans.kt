// Stand-in for the Jieli RCSP SDK (com.jieli.bluetooth.bean): the options and scan message that
// the module builds or reads, with only the members it calls.
package com.jieli.bluetooth.bean

open class BleScanMessage(open var rssi: Int = 0)

/** SDK options; useDeviceAuth makes the device report authenticating (4) before connected. */
open class BluetoothOption {
    internal var useMultiDevice = false
    internal var useDeviceAuth = false
    internal var priority = 0
    internal var timeoutMs = 0
    internal var bleScanStrategy = 0

    fun setUseMultiDevice(value: Boolean): BluetoothOption = apply { useMultiDevice = value }
    fun setUseDeviceAuth(value: Boolean): BluetoothOption = apply { useDeviceAuth = value }
    fun setPriority(value: Int): BluetoothOption = apply { priority = value }
    fun setTimeoutMs(value: Int): BluetoothOption = apply { timeoutMs = value }
    fun setBleScanStrategy(value: Int): BluetoothOption = apply { bleScanStrategy = value }

    companion object {
        @JvmStatic
        fun createDefaultOption(): BluetoothOption = BluetoothOption()
    }
}
