// Small working replacement for Anko's View background setters (minified name i.b.a.ta):
// ta.a(view, color) sets the background colour, ta.b(view, res) the background resource.
package i.b.a

import android.view.View

object ta {

    @JvmStatic
    fun a(view: View, color: Int) {
        view.setBackgroundColor(color)
    }

    @JvmStatic
    fun b(view: View, resource: Int) {
        view.setBackgroundResource(resource)
    }
}
