package com.fendato.shellpilot.ui.snippets

// Default content type for lazy list items: none.
object DefaultContentTypeLambda : (Any?) -> Nothing? {
    /**
     * Returning null puts all items in one compatible type, so any can be reused.
     */
    override fun invoke(it: Any?): Nothing? = null
}
