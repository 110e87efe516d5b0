// Plain stand-in for uCrop's resource ids: only R.id.image, which MainActivity looks up in its action bar; it is the app's own
// id `image` (declared by the app's resources), so the lookup finds the view of that id, or nothing.
package com.yalantis.ucrop

object R {
    object id {
        @JvmField
        val image: Int = com.raltetra.bible.R.id.image
    }
}
