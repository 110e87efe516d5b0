/*
 * A named, mutable list of verses whose toString is its name.
 */
package com.raltetra.bible

class Title(var name: String, val verses: MutableList<Verse?> = ArrayList()) {

    var internal: Boolean = true

    override fun toString(): String = name
}
