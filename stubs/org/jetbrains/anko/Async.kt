// Small working replacement for Anko's async helpers: doAsync runs a task on a background executor with an async context
// (i.b.a.ga) holding a weak reference to the receiver; uiThread (i.b.a.oa.a) brings a step back to the main Looper.
@file:JvmName("AsyncKt")

package org.jetbrains.anko

import android.util.Log
import i.b.a.ga
import i.b.a.oa
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

private val asyncThreads = AtomicInteger()

private val asyncExecutor: ExecutorService by lazy {
    Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors()) { r ->
        Thread(r, "anko-async-" + asyncThreads.incrementAndGet()).apply { isDaemon = true }
    }
}

fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: ga<T>.() -> Unit): Future<Unit> {
    val context = ga(WeakReference(this))
    return asyncExecutor.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            if (exceptionHandler != null) exceptionHandler(thr) else Log.e("Anko", "doAsync task failed", thr)
        }
    }
}

fun <T> ga<T>.uiThread(f: (T) -> Unit): Boolean = oa.a(this, f)
