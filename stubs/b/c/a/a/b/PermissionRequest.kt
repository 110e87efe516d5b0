/*
 * STAND-IN for the minified runtime-permission library `b.c.a.a.b` (not served). It carries the
 * one-letter names the code calls and does the work for real through the platform/support API:
 *   c_2.a(activity, permissions, granted)  -> the request (c_2)
 *   c_2.a()                                -> starts it on the main thread, returns the handle (d_2)
 *   d_2.a(b_2)                             -> listener for permissions the user denied
 *   d_2.a(e_2)                             -> listener for permissions denied with "don't ask again"
 * Exactly one of a_2 / b_2 / e_2 is called per request. Already granted permissions (and an empty
 * list) call a_2 at once, without asking.
 */
package b.c.a.a.b

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat

interface a_2 {
    fun a()
}

interface b_2 {
    fun a(denied: Array<String>)
}

interface e_2 {
    fun a(denied: Array<String>)
}

class c_2 private constructor(private val activity: Activity, private val permissions: Array<String>, private val granted: a_2) {

    companion object {
        @JvmStatic
        fun a(activity: Activity, permissions: Array<String>, callback: a_2): c_2 = c_2(activity, permissions, callback)
    }

    fun a(): d_2 {
        val handle = d_2(granted)
        Handler(Looper.getMainLooper()).post {
            val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) {
                granted.a()
            } else if (activity is FragmentActivity && !activity.isFinishing) {
                val fragment = f_2()
                fragment.handle = handle
                activity.supportFragmentManager.beginTransaction().add(fragment, "b.c.a.a.b.permission").commitNowAllowingStateLoss()
                fragment.requestPermissions(missing.toTypedArray(), 4301)
            } else {
                handle.dispatch(activity, missing.toTypedArray(), IntArray(missing.size) { PackageManager.PERMISSION_DENIED })
            }
        }
        return handle
    }
}

class d_2 internal constructor(private val granted: a_2) {

    private var deniedListener: b_2? = null
    private var permanentListener: e_2? = null

    fun a(listener: b_2): d_2 {
        deniedListener = listener
        return this
    }

    fun a(listener: e_2): d_2 {
        permanentListener = listener
        return this
    }

    /** Calls a_2 when all were granted, e_2 when some were denied for good, else b_2. */
    internal fun dispatch(activity: Activity, permissions: Array<String>, results: IntArray) {
        val denied = permissions.filterIndexed { i, _ -> results.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        val permanent = permanentListener
        when {
            denied.isEmpty() -> granted.a()
            permanent != null && denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                permanent.a(denied.filter { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }.toTypedArray())
            else -> deniedListener?.a(denied.toTypedArray()) ?: permanent?.a(denied.toTypedArray())
        }
    }
}

class f_2 : Fragment() {

    internal var handle: d_2? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val host = activity ?: return
        host.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        handle?.dispatch(host, permissions, grantResults)
        handle = null
    }
}
