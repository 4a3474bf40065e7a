// Stand-in for the uni-app runtime's Android side (io.dcloud.uts.UTSAndroid) and the host activity
// that it runs the app in. The host attaches its activity; results and permissions are the system's.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null
    private val activityResultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()

    /** Called by the host activity as it starts. */
    fun attach(activity: Activity) {
        appContext = activity.applicationContext
        uniActivity = activity
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(callback)
    }

    internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }

    fun checkSystemPermissionGranted(context: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Shows no dialog: answers with the permissions as the system has them. success gets
     * (all granted, the granted ones) when any is granted; failure gets (never ask again, the denied
     * ones) when any is denied, so both run for a partial grant.
     */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        failure: (Boolean, UTSArray<String>) -> Unit,
    ) {
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        for (p in permissions) {
            if (context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) granted.add(p) else denied.add(p)
        }
        if (granted.isNotEmpty()) success(denied.isEmpty(), granted)
        if (denied.isNotEmpty()) failure(false, denied)
    }

    fun `typeof`(value: Any?): String = when (value) {
        null -> "undefined"
        is Function<*> -> "function"
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        else -> "object"
    }
}

/** The host app's activity: attaches itself to UTSAndroid and hands on its activity results. */
open class UniHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.attach(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }
}
