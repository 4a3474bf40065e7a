/*
 * Data object returned by getInfo; init copies sdkVersion, platform and case over the placeholder
 * defaults.
 */
package uts.sdk.modules.uniJieliRcsp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class TransportInfo (sdkVersion: String, platform: String, case: Number) : UTSObject() {
  @JsonNotNull
  open var sdkVersion: String = ""
  @JsonNotNull
  open var platform: String = ""
  @JsonNotNull
  open var case: Number = 0
  init {
    this.sdkVersion = sdkVersion
    this.platform = platform
    this.case = case
  }
}
