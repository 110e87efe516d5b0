/*
 * Runs tasks one at a time, in the order they were submitted, on a single daemon thread named
 * TaskRunner.
 */
package com.raltetra.bible.model

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TaskRunner {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TaskRunner").apply { isDaemon = true }
    }

    @JvmStatic
    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
