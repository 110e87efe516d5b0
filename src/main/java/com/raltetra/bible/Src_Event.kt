/*
 * Two event sources, RESTORE and SHARE, with no data attached.
 */
package com.raltetra.bible

enum class Src_Event {
    RESTORE,
    SHARE
}
