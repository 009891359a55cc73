package com.fendato.shellpilot.ui.sftp

// Maps a list index to the content type of the item at that index
class SftpItemContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, or List.get throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
