/*
 * Exposes one shared JieliRcspTransport, created as Transport, through two layers: function-valued
 * vals such as initBle and connect forward each call to _instance, and the ByJs exports call those
 * vals, turning each UTSPromise into a Deferred with toDeferred. The top-level constants name
 * connection states, event type strings and error codes, and makeErr builds an RcspError that
 * carries one of those codes. Because every call reaches the same _instance, connection state and
 * event listeners are shared by all callers.
 */
package uts.sdk.modules.uniJieliRcsp

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

val CONN_DISCONNECTED = 0
val CONN_SCANNING = 1
val CONN_CONNECTING = 2
val CONN_AUTHENTICATING = 3
val CONN_CONNECTED = 4

val EV_SCAN_FOUND = "scan_found"
val EV_CONNECTION = "connection"
val EV_DEVICE_CMD = "device_cmd"
val EV_LOG = "log"

val ERR_INIT = 1
val ERR_PERMISSION = 2
val ERR_NOT_FOUND = 4
val ERR_CONNECT = 5
val ERR_AUTH = 6
val ERR_TIMEOUT = 7
val ERR_DISCONNECTED = 8
val ERR_BUSY = 9
val ERR_SDK = 10

val OUTER_TIMEOUT_MS = 2000

/**
 * Created once when the file's top-level values are first used, and reused by every wrapper below,
 * so state set by connect or onEvent persists across calls.
 */
val _instance: JieliRcspTransport = Transport()

/**
 * 构建 UTSError（支持提供 code）
 */
fun makeErr(code: Int, message: String): UTSError {
  return RcspError(code, message)
}

//export
suspend fun initBleByJs(opts: UTSJSONObject): Deferred<Unit> {
  // Returns at once with a Deferred over the transport's promise, and errors travel through that
  // Deferred.
  return initBle(opts).toDeferred()
}

//export
suspend fun scanDevicesByJs(opts: UTSJSONObject): Deferred<UTSArray<ScanDevice>> {
  return scanDevices(opts).toDeferred()
}

//export
suspend fun connectByJs(deviceId: String): Deferred<Unit> {
  return connect(deviceId).toDeferred()
}

//export
suspend fun disconnectByJs(): Deferred<Unit> {
  return disconnect().toDeferred()
}

//export
fun isConnectedByJs(): Boolean {
  return isConnected()
}

//export
fun getConnectionStateByJs(): Number {
  return getConnectionState()
}

//export
suspend fun sendCustomCmdByJs(data: UTSArray<Number>, opts: UTSJSONObject): Deferred<Unit> {
  return sendCustomCmd(data, opts).toDeferred()
}

//export
fun onEventByJs(cb: UTSCallback): (() -> Unit) {
  // 复用回调已缓存的 JS 函数，没有时包装一个转发给 cb 的函数
  val fn = if (cb.fnJS != null) {
    cb.fnJS
  } else {
    cb.fnJS = fun(type: String, detail: Any) {
      cb(type, detail)
    }
    cb.fnJS
  }
  // The transport's () -> Unit result is passed back to JS unchanged.
  return onEvent(fn as (type: String, detail: Any) -> Unit)
}

//export
fun getInfoByJs(): TransportInfo {
  return getInfo()
}

val initBle = fun(opts: UTSJSONObject): UTSPromise<Unit> {
  return _instance.initBle(opts)
}

val scanDevices = fun(opts: UTSJSONObject): UTSPromise<UTSArray<ScanDevice>> {
  return _instance.scanDevices(opts)
}

val connect = fun(deviceId: String): UTSPromise<Unit> {
  return _instance.connect(deviceId)
}

val disconnect = fun(): UTSPromise<Unit> {
  return _instance.disconnect()
}

val isConnected = fun(): Boolean {
  return _instance.isConnected()
}

val getConnectionState = fun(): Number {
  return _instance.getConnectionState()
}

val sendCustomCmd = fun(data: UTSArray<Number>, opts: UTSJSONObject): UTSPromise<Unit> {
  return _instance.sendCustomCmd(data, opts)
}

val onEvent = fun(cb: (type: String, detail: Any) -> Unit): () -> Unit {
  return _instance.onEvent(cb)
}

val getInfo = fun(): TransportInfo {
  return _instance.getInfo()
}
