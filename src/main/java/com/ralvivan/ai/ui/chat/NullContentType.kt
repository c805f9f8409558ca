package com.ralvivan.ai.ui.chat

// 对任意条目都返回 null
object NullContentType : (Any?) -> Any? {
    /**
     * Ignores the item: every call returns null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
