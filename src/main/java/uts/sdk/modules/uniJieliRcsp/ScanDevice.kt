/*
 * Data object for one scan result, the element type of scanDevices' array; init copies the four
 * constructor arguments over the placeholder defaults.
 */
package uts.sdk.modules.uniJieliRcsp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScanDevice (deviceId: String, name: String, rssi: Number, broadcastName: String) : UTSObject() {
  @JsonNotNull
  open var deviceId: String = ""
  @JsonNotNull
  open var name: String = ""
  @JsonNotNull
  open var rssi: Number = 0
  @JsonNotNull
  open var broadcastName: String = ""
  init {
    this.deviceId = deviceId
    this.name = name
    this.rssi = rssi
    this.broadcastName = broadcastName
  }
}
