// Small working replacement for Anko's async context (minified name i.b.a.ga): what a doAsync task runs in.
// It holds only a weak reference to the receiver doAsync was called on, so a finished activity can be collected
// while the task still runs; oa.a (uiThread) reads it back.
package i.b.a

import java.lang.ref.WeakReference

class ga<T>(val weakRef: WeakReference<T>)
