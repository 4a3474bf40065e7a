package uts.sdk.modules.uniHydrationAlarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 开机后重新设置闹钟
 */
open class BootReceiver : BroadcastReceiver() {
  /**
   * armNext does nothing while the alarm is disabled.
   */
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.getAction() == Intent.ACTION_BOOT_COMPLETED) {
      armNext(context)
    }
  }
}
