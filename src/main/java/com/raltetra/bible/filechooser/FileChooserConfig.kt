/*
 * Serializable launch settings for the file chooser, carried in its intent extra and read back in
 * onCreate.
 */
package com.raltetra.bible.filechooser

import java.io.Serializable

class FileChooserConfig : Serializable {
    enum class Mode {
        Open
    }

    var mode: Mode = Mode.Open
    var initialPath: String? = null
    var title: String? = null
    var filter: String? = null
}
