// Stand-in for the Jieli RCSP SDK (com.jieli.bluetooth.bean): the options and scan message that
// the module builds or reads, with only the members it calls.
package com.jieli.bluetooth.bean

open class BleScanMessage(open var rssi: Int = 0)

/**
 * SDK options. Device auth makes the device report authenticating (4) before connected; the
 * stand-in's single device on the main looper has no use for the others, which it accepts.
 */
open class BluetoothOption {
    internal var useDeviceAuth = false

    fun setUseMultiDevice(value: Boolean): BluetoothOption = this
    fun setUseDeviceAuth(value: Boolean): BluetoothOption = apply { useDeviceAuth = value }
    fun setPriority(value: Int): BluetoothOption = this
    fun setTimeoutMs(value: Int): BluetoothOption = this
    fun setBleScanStrategy(value: Int): BluetoothOption = this

    companion object {
        @JvmStatic
        fun createDefaultOption(): BluetoothOption = BluetoothOption()
    }
}
