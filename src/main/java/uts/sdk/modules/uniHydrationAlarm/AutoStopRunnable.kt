/*
 * A Runnable whose run only calls stopRingingSound, ending the ringing when it executes.
 */
package uts.sdk.modules.uniHydrationAlarm

/**
 * 自动停止 Runnable
 */
open class AutoStopRunnable : Runnable {
  override fun run() {
    // 到时自动停止铃声
    stopRingingSound()
  }
}
