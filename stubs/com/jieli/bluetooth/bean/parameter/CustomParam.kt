// Stand-in for the Jieli RCSP SDK (com.jieli.bluetooth.bean.parameter): a custom frame's payload.
package com.jieli.bluetooth.bean.parameter

open class CustomParam(private val data: ByteArray) {
    fun getData(): ByteArray = data
}
