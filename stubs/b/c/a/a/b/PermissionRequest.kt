/*
 * STAND-IN for the minified runtime-permission library `b.c.a.a.b` (not served). It carries the
 * one-letter names the code calls and does the work for real through the platform/support API:
 *   c_2.a(activity, permissions, granted)  -> the request (c_2)
 *   c_2.a()                                -> starts it on the main thread, returns its RequestHandler
 *   RequestHandler.a(DeniedListener)       -> listener for permissions the user denied
 *   RequestHandler.a(DeniedForeverListener) -> listener for permissions denied with "don't ask again"
 * Exactly one of the three listeners is called per request. Already granted permissions (and an
 * empty list) call GrantedListener at once, without asking.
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

interface GrantedListener {
    fun onGranted()
}

interface DeniedListener {
    fun onDenied(denied: Array<String>)
}

interface DeniedForeverListener {
    fun onDeniedForever(denied: Array<String>)
}

class c_2 private constructor(private val activity: Activity, private val permissions: Array<String>, private val granted: GrantedListener) {

    companion object {
        @JvmStatic
        fun a(activity: Activity, permissions: Array<String>, callback: GrantedListener): c_2 = c_2(activity, permissions, callback)
    }

    fun a(): RequestHandler {
        val handle = RequestHandler(granted)
        Handler(Looper.getMainLooper()).post {
            val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) {
                granted.onGranted()
            } else if (activity is FragmentActivity && !activity.isFinishing) {
                val fragment = PermissionFragment()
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

class RequestHandler internal constructor(private val granted: GrantedListener) {

    private var deniedListener: DeniedListener? = null
    private var permanentListener: DeniedForeverListener? = null

    fun a(listener: DeniedListener): RequestHandler {
        deniedListener = listener
        return this
    }

    fun a(listener: DeniedForeverListener): RequestHandler {
        permanentListener = listener
        return this
    }

    /** Calls the granted listener when all were granted, the denied-forever one when some were denied for good, else the denied one. */
    internal fun dispatch(activity: Activity, permissions: Array<String>, results: IntArray) {
        val denied = permissions.filterIndexed { i, _ -> results.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        val permanent = permanentListener
        when {
            denied.isEmpty() -> granted.onGranted()
            permanent != null && denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                permanent.onDeniedForever(denied.filter { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }.toTypedArray())
            else -> deniedListener?.onDenied(denied.toTypedArray()) ?: permanent?.onDeniedForever(denied.toTypedArray())
        }
    }
}

class PermissionFragment : Fragment() {

    internal var handle: RequestHandler? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val host = activity ?: return
        host.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        handle?.dispatch(host, permissions, grantResults)
        handle = null
    }
}
