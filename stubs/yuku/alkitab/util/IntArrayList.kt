// REPLACEMENT of yuku.alkitab.util.IntArrayList (a growable int list): written here because
// yuku.alkitab is not served. The minified members keep their one-letter names.
package yuku.alkitab.util

class IntArrayList @JvmOverloads constructor(capacity: Int = 16) {

    private var buf = IntArray(maxOf(1, capacity))
    private var size = 0

    fun a(v: Int) {
        if (size == buf.size) buf = buf.copyOf(buf.size * 2)
        buf[size++] = v
    }

    fun b(): IntArray = buf.copyOf(size)

    fun x() {
        size = 0
    }

    fun y(): Int = size

    operator fun get(i: Int): Int {
        if (i < 0 || i >= size) throw IndexOutOfBoundsException("$i of $size")
        return buf[i]
    }

    override fun toString(): String = b().joinToString(", ", "[", "]")
}
