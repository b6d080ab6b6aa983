package com.ixtavia.nativeapp.ui

// Default content type for lazy list items: none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, including a null item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
