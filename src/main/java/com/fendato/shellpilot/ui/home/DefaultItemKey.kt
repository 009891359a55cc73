package com.fendato.shellpilot.ui.home

// Default key for list items: no explicit key.
internal object DefaultItemKey:Function1<Any?, Any?> {
    /**
     * Returns null for every item, whatever its value.
     */
    public override fun invoke(items:Any?):Any? {
        return null
    }
}
