/*
 * Routes Android BLE scan callbacks into assignable function hooks, and both single and batched
 * results reach hookResult.
 */
package uts.sdk.modules.uniJieliRcsp

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import io.dcloud.uts.resolveUTSKeyIterator

open class NativeScanCallback : ScanCallback() {
  /**
   * The no-op defaults drop results until a hook is assigned.
   */
  var hookResult: (result: ScanResult) -> Unit = {}

  var hookFailed: (errorCode: Int) -> Unit = {}

  override fun onScanResult(callbackType: Int, result: ScanResult) {
    hookResult(result)
  }
  override fun onBatchScanResults(results: List<ScanResult>) {
    for(result in resolveUTSKeyIterator(results)){
      hookResult(result)
    }
  }
  override fun onScanFailed(errorCode: Int) {
    hookFailed(errorCode)
  }
}
