// REPLACEMENT of the yuku.alkitab pericope block: a heading shown before a verse.
// Written here because yuku.alkitab is not served.
package yuku.alkitab.model

class PericopeBlock(val title: String)
