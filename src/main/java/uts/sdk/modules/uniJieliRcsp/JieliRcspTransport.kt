/*
 * Contract that Index.kt routes every call through: connection and command operations return
 * UTSPromise, state queries return values directly, and onEvent registers a (type, detail)
 * listener and returns a () -> Unit.
 */
package uts.sdk.modules.uniJieliRcsp

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise

interface JieliRcspTransport {
  fun initBle(opts: UTSJSONObject): UTSPromise<Unit>
  fun scanDevices(opts: UTSJSONObject): UTSPromise<UTSArray<ScanDevice>>
  fun connect(deviceId: String): UTSPromise<Unit>
  fun disconnect(): UTSPromise<Unit>
  fun isConnected(): Boolean
  fun getConnectionState(): Number
  fun sendCustomCmd(data: UTSArray<Number>, opts: UTSJSONObject): UTSPromise<Unit>
  fun onEvent(cb: (String, Any) -> Unit): (() -> Unit)
  fun getInfo(): TransportInfo
}
