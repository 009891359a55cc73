/*
 * Maps a list index to a key by applying the key function to items[index].
 */
package com.fendato.shellpilot.ui.home

internal class ItemKeyLambda(private val key:Function1<Any?, Any?>, private val items:List<Any?>):Function1<Int, Any?> {
    public override fun invoke(index:Int):Any? {
        return key.invoke(items[index])
    }
}
