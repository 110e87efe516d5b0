/*
 * Mutable highlight span: start and end character offsets within a verse's text plus a colour.
 */
package com.raltetra.bible

class Highlight(var start: Int, var end: Int, var color: Int)
