// Stand-in for the Jieli RCSP SDK (com.jieli.bluetooth.bean.command.custom): the custom frame, id 255.
package com.jieli.bluetooth.bean.command.custom

import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.parameter.CustomParam

open class CustomCmd(type: Int, param: CustomParam?) : CommandBase<CustomParam, CustomParam>(ID, type, param) {
    companion object {
        const val ID = 255
    }
}
