package uts.sdk.modules.uniJieliRcsp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.command.custom.CustomCmd
import com.jieli.bluetooth.bean.parameter.CustomParam
import com.jieli.bluetooth.impl.rcsp.RCSPController
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniHostActivity
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import java.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JieliRcspTest {
    private val address = "00:11:22:33:44:55"
    private val events = ArrayList<Pair<String, Any?>>()
    private lateinit var unsubscribe: () -> Unit
    private lateinit var activity: UniHostActivity
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val device: BluetoothDevice get() = adapter.getRemoteDevice(address)
    private val sdk get() = RCSPController.getInstance()

    @Before
    fun startHost() {
        // The SDK stand-in is a process-wide singleton: start each test with it uninitialised.
        RCSPController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT")
        unsubscribe = onEventByJs(UTSCallback { args -> events.add(Pair(args[0] as String, args[1])) })
    }

    @After
    fun stop() {
        runBlocking { disconnectByJs().await() }
        unsubscribe()
    }

    private fun grant(vararg names: String) =
        shadowOf(activity.application).grantPermissions(*names.map { "android.permission.$it" }.toTypedArray())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun error(d: Deferred<*>) = d.getCompletionExceptionOrNull() as RcspError

    private fun init() = runBlocking { initBleByJs(UTSJSONObject()).await() }

    private fun connected() {
        init()
        runBlocking { connectByJs(address) }
        idle()
        events.clear()
    }

    private fun states() = events.filter { it.first == EV_CONNECTION }.map { it.second }

    @Test
    fun initInitialisesTheSdkWithTheListenerOnce() {
        init()
        assertTrue(RCSPController.isInit())
        val listeners = sdk.getBluetoothManager()!!.listeners
        assertEquals(1, listeners.size)
        assertTrue(listeners.single() is RcspEventListener)
        assertTrue(runBlocking { initBleByJs(UTSJSONObject()) }.isCompleted)
    }

    @Test
    fun initWithoutLocationRejectsPermission() {
        shadowOf(activity.application).denyPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
        val d = runBlocking { initBleByJs(UTSJSONObject()) }
        assertEquals(ERR_PERMISSION, error(d).code)
        assertFalse(RCSPController.isInit())
    }

    @Test
    fun scanResolvesNamedDevicesOnTheTimer() {
        shadowOf(adapter).setEnabled(true)
        val found = ArrayList<ScanDevice>()
        val opts = UTSJSONObject(_uO("timeoutMs" to 3000, "namePrefix" to "JL", "onFound" to { d: ScanDevice -> found.add(d); Unit }))
        val d = runBlocking { scanDevicesByJs(opts) }
        assertEquals(CONN_SCANNING, getConnectionStateByJs())
        val radio = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        fun sight(address: String, name: String?, rssi: Int) {
            val dev = adapter.getRemoteDevice(address)
            shadowOf(dev).setName(name)
            radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(dev, null, rssi, 0L))
        }
        sight("00:00:00:00:00:01", "JL-A", -70)
        sight("00:00:00:00:00:02", "JL-B", -60)
        sight("00:00:00:00:00:01", "JL-A", -40)
        sight("00:00:00:00:00:03", "Other", -50)
        sight("00:00:00:00:00:04", null, -50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999))
        assertFalse(d.isCompleted)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val devices = d.getCompleted()
        assertEquals(listOf("JL-A", "JL-B"), devices.map { it.broadcastName })
        assertEquals(-40, devices[0].rssi)
        assertEquals(2, found.size)
        assertEquals(3, events.count { it.first == EV_SCAN_FOUND })
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals(CONN_DISCONNECTED, getConnectionStateByJs())
    }

    @Test
    fun scanWithAdapterOffRejectsSdk() {
        shadowOf(adapter).setEnabled(false)
        assertEquals(ERR_SDK, error(runBlocking { scanDevicesByJs(UTSJSONObject()) }).code)
    }

    @Test
    fun connectReportsStatesAndDisconnectEndsIt() {
        init()
        val d = runBlocking { connectByJs(address) }
        assertEquals(CONN_CONNECTING, getConnectionStateByJs())
        assertFalse(d.isCompleted)
        idle()
        assertTrue(d.isCompleted && d.getCompletionExceptionOrNull() == null)
        assertEquals(listOf<Any?>(CONN_CONNECTING, CONN_AUTHENTICATING, CONN_CONNECTED), states())
        assertTrue(isConnectedByJs())

        assertTrue(runBlocking { disconnectByJs() }.isCompleted)
        assertFalse(isConnectedByJs())
        assertEquals(CONN_DISCONNECTED, getConnectionStateByJs())
        assertEquals(null, sdk.getUsingDevice())
    }

    @Test
    fun connectFailuresRejectWithTheirCodes() {
        assertEquals(ERR_SDK, error(runBlocking { connectByJs(address) }).code)
        init()
        val mgr = sdk.getBluetoothManager()!!
        val failed = runBlocking { connectByJs(address) }
        assertEquals(ERR_BUSY, error(runBlocking { connectByJs(address) }).code)
        mgr.deliverConnection(device, 2)
        assertEquals(ERR_CONNECT, error(failed).code)
        assertEquals("connection failed", error(failed).message)
        assertEquals(CONN_DISCONNECTED, getConnectionStateByJs())

        val auth = runBlocking { connectByJs(address) }
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(CONN_AUTHENTICATING, getConnectionStateByJs())
        mgr.deliverConnection(device, 2)
        assertEquals(ERR_AUTH, error(auth).code)
        idle()
        assertFalse(isConnectedByJs())
    }

    @Test
    fun customCommandGoesOutAndSettlesOnItsStatus() {
        assertEquals(ERR_DISCONNECTED, error(runBlocking { sendCustomCmdByJs(_uA<Number>(1), UTSJSONObject()) }).code)
        connected()
        val ok = runBlocking { sendCustomCmdByJs(_uA<Number>(1, 2, 255), UTSJSONObject()) }
        assertTrue(ok.isCompleted && ok.getCompletionExceptionOrNull() == null)
        val sent = sdk.received.last() as CustomCmd
        assertEquals(255, sent.getId())
        assertArrayEquals(byteArrayOf(1, 2, -1), sent.getParam()!!.getData())

        sdk.replyStatus = 1
        assertEquals(ERR_SDK, error(runBlocking { sendCustomCmdByJs(_uA<Number>(1), UTSJSONObject()) }).code)
    }

    @Test
    fun eventCallbackHearsUntilUnsubscribed() {
        val heard = ArrayList<Any?>()
        // A listener that unsubscribes itself while handling an event must not cut off the next.
        lateinit var once: () -> Unit
        once = onEventByJs(UTSCallback { once() })
        val off = onEventByJs(UTSCallback { args -> heard.add(args[1]) })
        connected()
        assertEquals(listOf<Any?>(CONN_CONNECTING, CONN_AUTHENTICATING, CONN_CONNECTED), heard)
        off()
        runBlocking { disconnectByJs() }
        assertEquals(3, heard.size)
        assertTrue(states().isNotEmpty())
    }

    @Test
    fun deviceFramesAreEmittedAndAnsweredByType() {
        connected()
        val frame = CustomCmd(0, CustomParam(byteArrayOf(1, 7, 3, 2, 9, 9)))
        sdk.deliverDeviceCommand(device, frame)
        val detail = events.single { it.first == EV_DEVICE_CMD }.second as UTSJSONObject
        assertEquals(listOf<Any?>(1, 7, 3, 2), listOf(detail["ver"], detail["cmd"], detail["seq"], detail["len"]))
        assertEquals(listOf(9, 9), detail["data"] as UTSArray<*>)
        assertEquals(frame, sdk.received.last())
        assertEquals(0, frame.getParam()!!.getData().size)
        assertEquals(0, frame.getStatus())

        val noReply = CustomCmd(1, CustomParam(byteArrayOf(1, 7, 4, 0)))
        sdk.deliverDeviceCommand(device, noReply)
        assertEquals(2, events.count { it.first == EV_DEVICE_CMD })
        assertEquals(frame, sdk.received.last())
        sdk.deliverDeviceCommand(device, CommandBase<Any, Any>(1, 2, null))
        assertEquals(2, events.count { it.first == EV_DEVICE_CMD })
        assertEquals(frame, sdk.received.last())
    }

    @Test
    fun infoNamesSdkPlatformAndCase() {
        val info = getInfoByJs()
        assertTrue(info.sdkVersion.isNotEmpty())
        assertEquals("android", info.platform)
        assertEquals(12, info.case)
    }
}
