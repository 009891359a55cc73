package com.fendato.shellpilot.ui.sftp

// Maps a list index to the key of the item at that index
class SftpItemKeyWrapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
