// Small working replacement for Fetch2's query callback: receives a query's result on the main thread.
package com.tonyodev.fetch2

fun interface Func<R> {
    fun call(result: R)
}
