// Stand-in for the Jieli RCSP SDK (com.jieli.bluetooth.bean.base): an SDK error and the base of
// every RCSP frame (id, type, status, parameter).
package com.jieli.bluetooth.bean.base

open class BaseError(private val code: Int, private val message: String) {
    fun getCode(): Int = code
    fun getMessage(): String = message
}

open class CommandBase<P, R>(private val id: Int, private val type: Int, private var param: P?) {
    private var status = 0

    fun getId(): Int = id
    fun getType(): Int = type
    fun getStatus(): Int = status
    fun setStatus(value: Int) {
        status = value
    }
    fun getParam(): P? = param
    fun setParam(value: P?) {
        param = value
    }
}
