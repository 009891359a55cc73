package com.fendato.shellpilot.ui.snippets

// Maps a lazy list index to the content type of the item at that position.
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index rule is the same as for the key lookup, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
