/*
 * Hands a Runnable to the shared Background thread pool, which runs it asynchronously.
 */
package com.raltetra.bible.model

object AsyncRunner {

    @JvmStatic
    fun run(task: Runnable) {
        Background.execute(task)
    }
}
