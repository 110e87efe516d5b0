// Small working replacement for Anko's uiThread (minified name i.b.a.oa): oa.a(context, f) runs f with the receiver of the
// async context on the main thread, at once when already on it, else posted to the main Looper; nothing runs (false) when the
// receiver is gone.
package i.b.a

import android.os.Handler
import android.os.Looper

object oa {

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun <T> a(context: ga<T>, f: (T) -> Unit): Boolean {
        val receiver = context.weakRef.get() ?: return false
        if (Looper.myLooper() == Looper.getMainLooper()) {
            f(receiver)
        } else {
            mainHandler.post { f(receiver) }
        }
        return true
    }
}
