package uts.sdk.modules

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniHostActivity
import io.dcloud.uts._uO
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.uniHydrationAlarm.getRingtoneByJs
import uts.sdk.modules.uniHydrationAlarm.scheduleByJs
import uts.sdk.modules.uniJieliRcsp.getInfoByJs
import uts.sdk.modules.uniJieliRcsp.initBleByJs
import uts.sdk.modules.uniJieliRcsp.onEventByJs

/**
 * Plays the uni-app host's part: starts the host activity (which hands UTSAndroid the application
 * and itself), the user grants the permissions, then it calls the modules' exported functions and
 * prints each answer. Run: mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() = runBlocking {
        val activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
        )
        println("scheduleByJs: " + scheduleByJs(UTSJSONObject(_uO("intervalMin" to 30))).await())
        println("getRingtoneByJs: " + getRingtoneByJs().await())
        println("initBleByJs: " + runCatching { initBleByJs(UTSJSONObject()).await() }.fold({ "resolved" }, { "rejected $it" }))
        val off = onEventByJs(UTSCallback { args -> println("event: " + args.joinToString()) })
        println("onEventByJs: subscribed")
        off()
        println("getInfoByJs: " + getInfoByJs())
    }
}
