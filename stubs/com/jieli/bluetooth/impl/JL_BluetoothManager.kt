// Stand-in for the Jieli RCSP SDK's Bluetooth manager (com.jieli.bluetooth.impl) and the device
// behind it: a connection goes connecting (3), authenticating (4) when the option asks for device
// auth, then connected (1), one step a main-looper turn; a disconnect reports 0.
package com.jieli.bluetooth.impl

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import com.jieli.bluetooth.bean.BluetoothOption
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener

open class JL_BluetoothManager(private val option: BluetoothOption) {
    /** Each listener once, however often it is added. */
    internal val listeners = LinkedHashSet<IBluetoothEventListener>()
    private var connectingDevice: BluetoothDevice? = null
    internal var usingDevice: BluetoothDevice? = null
        private set
    private val operation = Operation()

    inner class Operation {
        fun isConnecting(): Boolean = connectingDevice != null
    }

    fun getBluetoothOperation(): Operation = operation

    fun addEventListener(listener: IBluetoothEventListener) {
        listeners.add(listener)
    }

    fun connect(device: BluetoothDevice, way: Int) {
        if (connectingDevice != null) return
        connectingDevice = device
        deliverConnection(device, 3)
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            if (connectingDevice != device) return@post
            if (option.useDeviceAuth) deliverConnection(device, 4)
            handler.post { if (connectingDevice == device) deliverConnection(device, 1) }
        }
    }

    fun disconnect(device: BluetoothDevice) {
        if (usingDevice == device || connectingDevice == device) deliverConnection(device, 0)
    }

    /**
     * The device side: a connection status from the device reaches every listener. Any status but
     * connecting (3) and authenticating (4) ends a connection attempt; 1 makes the device the
     * using one, and any other status ends its use.
     */
    fun deliverConnection(device: BluetoothDevice, status: Int) {
        val settles = status != 3 && status != 4
        if (settles && connectingDevice == device) connectingDevice = null
        if (status == 1) usingDevice = device else if (settles && usingDevice == device) usingDevice = null
        listeners.toList().forEach { it.onConnection(device, status) }
    }
}
