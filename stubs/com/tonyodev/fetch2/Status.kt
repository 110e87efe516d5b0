// Small working replacement for Fetch2's download Status.
package com.tonyodev.fetch2

enum class Status {
    NONE,
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED
}
