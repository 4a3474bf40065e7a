/*
 * Bridges a host-facing Bluetooth transport onto the Jieli RCSP controller and Android's LE
 * scanner. initBle must run first: it requests location and Bluetooth permissions, initialises the
 * controller once, and registers one event callback whose hooks feed discovery, connection-status
 * and device-command handling here. Scans and connects return promises whose settle functions are
 * parked in fields and called later by timers, scan results or SDK connection events. State
 * changes reach subscribers through _emit, and connection-state changes go through _setConnState
 * so listeners see each one.
 */
package uts.sdk.modules.uniJieliRcsp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import com.jieli.bluetooth.bean.BleScanMessage
import com.jieli.bluetooth.bean.BluetoothOption
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.command.custom.CustomCmd
import com.jieli.bluetooth.bean.parameter.CustomParam
import com.jieli.bluetooth.impl.JL_BluetoothManager
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback
import com.jieli.bluetooth.utils.BluetoothUtil
import com.jieli.bluetooth.utils.CommandBuilder

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.setTimeout
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.compareTo

/**
 * Android JieliRcspTransport backed by the Jieli RCSP SDK.
 */
internal open class Transport : JieliRcspTransport {

    /**
     * Created in doInit; the same instance is registered on both the controller and its bluetooth
     * manager, so its hooks can fire from either source.
     */
    private var _eventCb: BTRcspEventCallback? = null

    /**
     * Last state published to listeners. _connected is kept separately because CONN_SCANNING can
     * be shown while idle, and finishScan needs _connected to restore the right state afterwards.
     */
    private var _connState: Int = CONN_DISCONNECTED
    private var _connected: Boolean = false

    /**
     * Set only while a connect is pending; handleConnection and failPendingConnect clear both
     * before calling one, so each connect promise settles once.
     */
    private var _connectResolve: (() -> Unit)? = null
    private var _connectReject: ((UTSError) -> Unit)? = null

    /**
     * Scan session state: a non-null _scanResolve means a scan is pending, and finishScan resets
     * all of these together.
     */
    private var _scanResolve: ((UTSArray<ScanDevice>) -> Unit)? = null
    private var _scanReject: ((UTSError) -> Unit)? = null
    private var _scanOnFound: ((ScanDevice) -> Unit)? = null
    private var _scanPrefix: String? = null
    /**
     * Handle from setTimeout; 0 means no timer is armed, which finishScan checks before clearing
     * it.
     */
    private var _scanTimer: Number = 0
    /**
     * Devices seen in the current scan; a repeat sighting of the same deviceId replaces its entry,
     * so each address appears once with its latest RSSI.
     */
    private var _scanFound: UTSArray<ScanDevice> = _uA()
    private var _nativeScanCb: ScanCallback? = null

    /**
     * Subscribers added by onEvent and called in order by _emit.
     */
    private var _listeners: UTSArray<(String, Any) -> Unit> = _uA()

    // ============ lifecycle ============

    open override fun initBle(opts: UTSJSONObject): UTSPromise<Unit> = UTSPromise { resolve, reject ->
        if (RCSPController.isInit()) {
            // The controller is process-wide, so a repeated initBle resolves at once without
            // asking for permissions or registering a second callback.
            resolve(Unit); return@UTSPromise
        }
        val ctx = UTSAndroid.getAppContext()
        if (ctx == null) {
            reject(makeErr(ERR_INIT, "application context unavailable"))
            return@UTSPromise
        }

        // System scan needs location permission before SDK init.
        val perms = _uA(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
        )
        // Without an activity no permission dialog can be shown, so init goes straight to doInit
        // and relies on permissions already granted.
        val act = UTSAndroid.getUniActivity()
        if (act != null && !UTSAndroid.checkSystemPermissionGranted(act, perms)) {
            // Set when the grant callback starts init, so the second callback does not reject a
            // promise that is already being resolved.
            var completed = false
            UTSAndroid.requestSystemPermission(act, perms,
                { allRight: Boolean, granted: UTSArray<String> ->
                    if (allRight || granted.indexOf("android.permission.ACCESS_FINE_LOCATION") >= 0) {
                        completed = true
                        doInit(ctx, { resolve(Unit) }, { e: UTSError -> reject(e) })
                    } else {
                        reject(makeErr(ERR_PERMISSION, "location permission denied"))
                    }
                },
                { _: Boolean, _: UTSArray<String> ->
                    if (!completed) reject(makeErr(ERR_PERMISSION, "location permission denied"))
                },
            )
            return@UTSPromise
        }
        doInit(ctx, { resolve(Unit) }, { e: UTSError -> reject(e) })
    }

    /**
     * Checked again because the permission dialog returns asynchronously and the controller may
     * have been initialised in the meantime.
     */
    private fun doInit(ctx: Context, resolve: () -> Unit, reject: (UTSError) -> Unit) {
        if (RCSPController.isInit()) {
            resolve(); return
        }
        try {
            // Multi-device and device authentication are enabled and the command timeout comes
            // from OUTER_TIMEOUT_MS; priority and scan strategy 0 are passed through as they are.
            val option = BluetoothOption.createDefaultOption()
                .setUseMultiDevice(true)
                .setUseDeviceAuth(true)
                .setPriority(0)
                .setTimeoutMs(OUTER_TIMEOUT_MS)
                .setBleScanStrategy(0)
            // If init throws, the callback is never created or registered and the promise rejects
            // with ERR_INIT.
            RCSPController.init(ctx, option)
            _eventCb = createEventCallback()
            RCSPController.getInstance().addBTRcspEventCallback(_eventCb!!)
            // the same callback also listens on the bluetooth manager's event bus
            RCSPController.getInstance().getBluetoothManager()?.addEventListener(_eventCb!!)
            resolve()
        } catch (e: Throwable) {
            reject(makeErr(ERR_INIT, "RCSPController.init failed: ${e}"))
        }
    }

    /**
     * Runs one scan session: results accumulate in _scanFound and the promise resolves with them
     * when finishScan runs, triggered by the timer, a native scan failure or an SDK scan-end
     * event.
     */
    open override fun scanDevices(opts: UTSJSONObject): UTSPromise<UTSArray<ScanDevice>> = UTSPromise { resolve, reject ->
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val leScanner = adapter?.getBluetoothLeScanner()
        // Rejects before any scan state is touched, so a scan already pending from an earlier call
        // is left as it is.
        if (adapter == null || !adapter.isEnabled() || leScanner == null) {
            reject(makeErr(ERR_SDK, "bluetooth adapter/scanner unavailable"))
            return@UTSPromise
        }

        // host options: namePrefix filters surfaced names, onFound streams each new device.
        val timeoutMs: Int = (opts.get("timeoutMs") as Int?) ?: 10000
        val prefix = opts.get("namePrefix") as String?
        val onFoundVal = opts.get("onFound")
        // A non-function onFound value is ignored rather than failing the scan.
        val onFound: ((ScanDevice) -> Unit)? = if (UTSAndroid.`typeof`(onFoundVal) == "function") onFoundVal as (ScanDevice) -> Unit else null
        // re-entry: resolve a still-pending previous scan before starting a new one.
        if (_scanResolve != null) finishScan()
        // Stored before startScan so results delivered right after the start already see the
        // filter and callbacks.
        _scanPrefix = prefix
        _scanOnFound = onFound
        _scanFound = _uA()
        _scanResolve = resolve
        _scanReject = reject

        // Register a ScanCallback with SCAN_MODE_LOW_LATENCY directly on the adapter's LE scanner.
        _nativeScanCb = NativeScanCallback().apply {
            hookResult = { result: ScanResult ->
                handleNativeDiscovery(result)
            }
            // A native start failure resolves the promise with whatever was found, often nothing,
            // instead of rejecting it.
            hookFailed = { code ->
                _emit(EV_LOG, UTSJSONObject(_uO(
                    "level" to "error",
                    "msg" to "native scan failed: ${code}",
                )))
                finishScan()
            }
        }

        // While connected, the published state stays CONN_CONNECTED; scanning is shown only when
        // idle.
        if (!_connected) _setConnState(CONN_SCANNING)

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // No filters are passed, so every advertiser is reported and name filtering happens in
        // handleNativeDiscovery.
        leScanner.startScan(null, settings, _nativeScanCb!!)

        console.info("[jieli-rcsp] native scan started (low latency), timeout=${timeoutMs}")
        // The timer fires 1000 ms after the requested timeout: the default 10000 gives 11000 ms
        // before finishScan stops the scanner and resolves.
        _scanTimer = setTimeout({ finishScan() }, timeoutMs + 1000)
    }

    /**
     * Used by finishScan and connect. It clears _nativeScanCb, so a second call does nothing, but
     * it does not settle the scan promise; that still waits for its timer.
     */
    private fun stopNativeScan() {
        val cb = _nativeScanCb
        if (cb != null) {
            try {
                // Any exception is swallowed; the callback reference is dropped either way.
                BluetoothAdapter.getDefaultAdapter()?.getBluetoothLeScanner()?.stopScan(cb)
            } catch (e: Throwable) {
                // ignore
            }
            _nativeScanCb = null
        }
    }

    // Native LE scan result: name comes from the device, falling back to the scan record.
    private fun handleNativeDiscovery(result: ScanResult) {
        val device = result.getDevice() ?: return
        var name: String = ""
        // getName can throw a SecurityException when the connect permission is missing, in which
        // case the scan record name is tried instead.
        try { name = device.getName() ?: "" } catch (e: Throwable) {}
        if (name == "") {
            try { name = result.getScanRecord()?.getDeviceName() ?: "" } catch (e: Throwable) {}
        }
        // Unnamed devices are never reported by this path.
        if (name == "") return
        // Prefix matching is case-sensitive: prefix "JL" keeps "JL_Earbuds" but drops
        // "jl_earbuds".
        if (_scanPrefix != null && !name.startsWith(_scanPrefix!!)) return

        val scanDev = ScanDevice(
            deviceId = device.getAddress(),
            name = name,
            rssi = result.getRssi(),
            broadcastName = name,
        )
        // onFound fires only for the first sighting of an address, while EV_SCAN_FOUND below fires
        // on every sighting.
        val idx = _scanFound.findIndex({ d: ScanDevice -> d.deviceId == scanDev.deviceId })
        if (idx >= 0) {
            _scanFound.splice(idx, 1, scanDev)
        } else {
            _scanFound.push(scanDev)
            if (_scanOnFound != null) _scanOnFound!!(scanDev)
        }
        _emit(EV_SCAN_FOUND, scanDev)
    }

    private fun finishScan() {
        // no pending scan: finishing twice is a no-op
        if (_scanResolve == null) return
        // The timer is cleared first so it cannot finish a later scan after this one ends early.
        if (!numberEquals(_scanTimer, 0)) { clearTimeout(_scanTimer); _scanTimer = 0 }
        stopNativeScan()
        val resolve = _scanResolve!!
        // A copy is resolved, so later writes to _scanFound do not change the array the caller
        // holds.
        val found = _scanFound.slice()
        console.info("[jieli-rcsp] scan finished, found ${found.length.toString(10)} device(s)")
        // Session state is cleared before resolving, so a scanDevices call made from the
        // resolution starts fresh.
        _scanResolve = null
        _scanReject = null
        _scanOnFound = null
        _scanPrefix = null
        // Only CONN_SCANNING is undone; if a connect has already moved the state to connecting or
        // authenticating, that state is kept.
        if (_connState == CONN_SCANNING) _setConnState(if (_connected) CONN_CONNECTED else CONN_DISCONNECTED)
        resolve(found)
    }

    /**
     * Resolved by handleConnection when status 1 arrives; rejected through failPendingConnect on
     * failure, disconnect or a call to disconnect.
     */
    open override fun connect(deviceId: String): UTSPromise<Unit> = UTSPromise { resolve, reject ->
        val mgr = btManager()
        if (mgr == null) {
            reject(makeErr(ERR_SDK, "bluetooth manager unavailable")); return@UTSPromise
        }
        // The busy check relies on the SDK's own in-progress flag, not on the pending fields here.
        if (mgr.getBluetoothOperation().isConnecting()) {
            reject(makeErr(ERR_BUSY, "device connection already in progress")); return@UTSPromise
        }

        val device = BluetoothUtil.getRemoteDevice(deviceId)
        if (device == null) {
            reject(makeErr(ERR_NOT_FOUND, "device not found: ${deviceId}")); return@UTSPromise
        }

        // stop the native scan before connecting
        stopNativeScan()

        // Stored before mgr.connect so that a status callback delivered during the call still
        // finds them.
        _connectResolve = { resolve(Unit) }
        _connectReject = { e: UTSError -> reject(e) }
        mgr.connect(device, 0)
    }

    /**
     * Always resolves; any pending connect is rejected with ERR_CONNECT before the state is reset.
     */
    open override fun disconnect(): UTSPromise<Unit> = UTSPromise { resolve, _ ->
        val using = RCSPController.getInstance().getUsingDevice()
        // The disconnect request is not awaited; its later status event finds nothing pending and
        // _connected false, so handleConnection changes nothing.
        if (using != null) btManager()?.disconnect(using)
        failPendingConnect(makeErr(ERR_CONNECT, "disconnected"))
        _connected = false
        _setConnState(CONN_DISCONNECTED)
        resolve(Unit)
    }

    open override fun isConnected(): Boolean = _connected

    open override fun getConnectionState(): Number = _connState

    // ============ rcsp communication ============

    open override fun sendCustomCmd(data: UTSArray<Number>, opts: UTSJSONObject): UTSPromise<Unit> = UTSPromise { resolve, reject ->
        if (!_connected) { reject(makeErr(ERR_DISCONNECTED, "not connected")); return@UTSPromise }
        val ctrl = RCSPController.getInstance()
        val device = ctrl.getUsingDevice()
        if (device == null) { reject(makeErr(ERR_DISCONNECTED, "no using device")); return@UTSPromise }

        // convert the numeric payload to raw bytes for the custom command
        val len = data.length as Int
        val bytes = ByteArray(len)
        // Each number is cast to Int and keeps only its low 8 bits: 255 becomes byte -1 and 256
        // becomes 0.
        for (i in 0 until len) bytes[i] = (data[i] as Int).toByte()
        val cmd = CommandBuilder.buildCustomCmd(bytes)

        val cb = SendRcspCallback().apply {
            // A null response or a non-zero device status rejects with ERR_SDK; only status 0
            // resolves.
            hookResponse = { resp: CommandBase<*, *>? ->
                if (resp == null) reject(makeErr(ERR_SDK, "null response command"))
                else if (resp.getStatus() != 0) reject(makeErr(ERR_SDK, "device bad status ${resp.getStatus()}"))
                else resolve(Unit)
            }
            // Every SDK error on this command is reported as ERR_TIMEOUT, whatever its own code.
            hookError = { err: BaseError ->
                reject(makeErr(ERR_TIMEOUT, "outer fail: ${err.getMessage()}"))
            }
        }
        ctrl.sendRcspCommand(device, cmd, cb)
    }

    // ============ events ============

    open override fun onEvent(cb: (String, Any) -> Unit): () -> Unit {
        // Adding the same function twice registers it twice; each call of the returned function
        // removes one occurrence.
        _listeners.push(cb)
        return {
            val idx = _listeners.indexOf(cb)
            if (idx >= 0) _listeners.splice(idx, 1)
        }
    }

    // ============ utilities ============

    open override fun getInfo(): TransportInfo = TransportInfo(
        sdkVersion = "Jieli-JL_Bluetooth-V4.2.0",
        platform = "android",
        case = 12,
    )

    // ============ internals ============

    private fun btManager(): JL_BluetoothManager? {
        // Null before initBle, which connect reports as ERR_SDK.
        if (!RCSPController.isInit()) return null
        return RCSPController.getInstance().getBluetoothManager()
    }

    /**
     * Emits even when the state is unchanged, so listeners can see repeats, such as successive
     * connecting events.
     */
    private fun _setConnState(state: Int) {
        _connState = state
        _emit(EV_CONNECTION, state)
    }

    /**
     * Listeners are called directly, so an exception thrown by one stops delivery to the rest.
     */
    private fun _emit(type: String, detail: Any) {
        // Listeners run synchronously, in registration order, on the caller's thread. A copy is
        // walked, so a listener may unsubscribe while it handles an event.
        for (fn in _listeners.slice()) {
            fn(type, detail)
        }
    }

    /**
     * Builds the single SDK listener; each hook forwards to a method of this class.
     */
    private fun createEventCallback(): BTRcspEventCallback = RcspEventListener().apply {
        hookDiscovery = { device: BluetoothDevice, msg: BleScanMessage ->
            handleDiscovery(device, msg)
        }
        hookConnection = { device: BluetoothDevice, status: Int ->
            handleConnection(device, status)
        }
        hookDeviceCommand = { device: BluetoothDevice, cmd: CommandBase<*, *>? ->
            handleDeviceCommand(device, cmd)
        }
        // An SDK scan-end event also closes the native scan session, stopping the scanner and
        // resolving the pending scan.
        hookScanEnd = {
            finishScan()
        }
        // SDK errors only reach listeners as log events; they do not settle pending promises.
        hookError = { err: BaseError ->
            _emit(EV_LOG, UTSJSONObject(_uO(
                "level" to "error",
                "msg" to "SDK error ${err.getCode()}: ${err.getMessage()}",
            )))
        }
    }

    /**
     * Mirrors handleNativeDiscovery for SDK discovery, but takes RSSI from the scan message and
     * keeps unnamed devices when no prefix is set.
     */
    open fun handleDiscovery(device: BluetoothDevice, msg: BleScanMessage) {
        val name = device.name ?: ""
        console.info("[jieli-rcsp] onDiscovery: ${name} @ ${device.address}")
        if (_scanPrefix != null && !name.startsWith(_scanPrefix!!)) return

        val scanDev = ScanDevice(
            deviceId = device.address,
            name = name,
            rssi = msg.rssi,
            broadcastName = name,
        )
        val idx = _scanFound.findIndex({ d: ScanDevice -> d.deviceId == scanDev.deviceId })
        if (idx >= 0) {
            _scanFound.splice(idx, 1, scanDev)
        } else {
            _scanFound.push(scanDev)
            if (_scanOnFound != null) _scanOnFound!!(scanDev)
        }
        _emit(EV_SCAN_FOUND, scanDev)
    }

    open fun handleConnection(device: BluetoothDevice, status: Int) {
        console.info("[jieli-rcsp] onConnection status=${status}")
        // Status 1 is connected, 3 connecting and 4 authenticating. Any other status settles a
        // pending connect, if there is one, and drops an established connection.
        when {
            // Both settlers are cleared before resolving, so a later failure status cannot reject
            // this promise.
            status == 1 -> {
                _connected = true
                _setConnState(CONN_CONNECTED)
                if (_connectResolve != null) {
                    val resolve = _connectResolve!!
                    _connectResolve = null
                    _connectReject = null
                    resolve()
                }
            }
            status == 3 -> {
                _setConnState(CONN_CONNECTING)
            }
            status == 4 -> {
                _setConnState(CONN_AUTHENTICATING)
            }
            // A failure while CONN_AUTHENTICATING rejects with ERR_AUTH, otherwise ERR_CONNECT;
            // status 2 gives the message "connection failed", any other status gives
            // "disconnected".
            _connectResolve != null -> {
                val err = makeErr(
                    if (_connState == CONN_AUTHENTICATING) ERR_AUTH else ERR_CONNECT,
                    if (status == 2) "connection failed" else "disconnected",
                )
                failPendingConnect(err)
                _connected = false
                _setConnState(CONN_DISCONNECTED)
            }
            _connected -> {
                _connected = false
                _setConnState(CONN_DISCONNECTED)
            }
            else -> {
                // nothing pending and not connected — leave state untouched
            }
        }
    }

    /**
     * Custom device frames (id 255): parse the generic header and emit it,
     * then reply when the frame type expects a response.
     */
    open fun handleDeviceCommand(device: BluetoothDevice, cmd: CommandBase<*, *>?) {
        console.info("[jieli-rcsp] onDeviceCommand id=${cmd?.getId() ?: -1}")
        // Only id 255 frames are handled, and the cast below relies on this check.
        if (cmd == null || cmd.getId() != 255) return
        val customCmd = cmd as CustomCmd
        val param = customCmd.getParam()
        // frame types 0 and 2 expect a response
        val needsResponse = customCmd.getType() == 2 || customCmd.getType() == 0

        // parse generic header: ver, cmd, seq, len, then payload
        val bytes: UTSArray<Number> = _uA()
        // A missing param leaves the list empty: no event is emitted, but a response is still sent
        // if the frame type asks for one.
        if (param != null) {
            val arr = param.getData()
            for (i in 0 until arr.size) {
                // Masking maps signed bytes to 0..255, so byte -1 becomes 255.
                bytes.push((arr[i].toInt() and 0xFF))
            }
        }
        // Frames shorter than the four header bytes emit nothing.
        if (bytes.length >= 4) {
            // len is read from the frame and slice stops at the end, so 6 bytes with len 10 give
            // data holding just bytes 4 and 5.
            val len = bytes.get(3) as Int
            console.info("[jieli-rcsp] device cmd parsed: ver=${bytes.get(0).toString(10)} cmd=${bytes.get(1).toString(10)} seq=${bytes.get(2).toString(10)} len=${len}")
            _emit(EV_DEVICE_CMD, UTSJSONObject(_uO(
                "ver" to bytes.get(0),
                "cmd" to bytes.get(1),
                "seq" to bytes.get(2),
                "len" to len,
                "data" to bytes.slice(4, 4 + len),
            )))
        }

        if (needsResponse) {
            // The reply reuses the received command object, with an empty payload and status 0.
            customCmd.setParam(CustomParam(ByteArray(0)))
            customCmd.setStatus(0)
            RCSPController.getInstance().sendRcspResponse(device, customCmd)
        }
    }

    /**
     * Does nothing when no connect is pending; both settlers are cleared before reject is called.
     */
    private fun failPendingConnect(err: UTSError) {
        if (_connectReject != null) {
            val reject = _connectReject!!
            _connectResolve = null
            _connectReject = null
            reject(err)
        }
    }
}
