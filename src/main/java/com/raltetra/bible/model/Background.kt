/*
 * Runs tasks on one shared cached thread pool that reuses idle threads; its threads are daemons
 * named Background, so they don't keep the process alive.
 */
package com.raltetra.bible.model

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Background {

    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "Background").apply { isDaemon = true }
    }

    @JvmStatic
    fun execute(task: Runnable) {
        pool.execute(task)
    }

    @JvmStatic
    fun runAsync(block: () -> Unit) {
        pool.execute(block)
    }
}
