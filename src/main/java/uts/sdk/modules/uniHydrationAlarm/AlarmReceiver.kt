package uts.sdk.modules.uniHydrationAlarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 闹钟到点接收器（RECEIVER_CLASS）
 */
open class AlarmReceiver : BroadcastReceiver() {
  /**
   * Records the fire, rings, shows the notification and arms the next alarm.
   */
  override fun onReceive(context: Context, intent: Intent) {
    markAlarmFired(context)
    startRinging(context)
    showAlarmNotification(context)
    armNext(context)
  }
}
