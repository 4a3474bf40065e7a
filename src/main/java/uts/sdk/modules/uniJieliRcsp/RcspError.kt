/*
 * A UTSError that also carries a numeric code, such as ERR_TIMEOUT, next to its message.
 */
package uts.sdk.modules.uniJieliRcsp

import io.dcloud.uts.UTSError
import kotlin.properties.Delegates

open class RcspError (code: Int, message: String) : UTSError(message) {
  open var code: Int by Delegates.notNull<Int>()
  init {
    this.code = code
  }
}
