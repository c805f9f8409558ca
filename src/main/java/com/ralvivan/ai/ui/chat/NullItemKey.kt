package com.ralvivan.ai.ui.chat

// 对任意条目都返回 null
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item: every call returns null, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
