// REPLACEMENT of the minified yuku.alkitab pericope block (c_2): a heading shown before a verse.
// Written here because yuku.alkitab is not served.
package yuku.alkitab.model

@Suppress("ClassName")
class c_2(val title: String)
