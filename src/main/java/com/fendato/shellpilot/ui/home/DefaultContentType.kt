package com.fendato.shellpilot.ui.home

// Default content type for list items: none.
internal object DefaultContentType:Function1<Any?, Any?> {
    /**
     * Returns null for every item, whatever its value.
     */
    public override fun invoke(item:Any?):Any? {
        return null
    }
}
