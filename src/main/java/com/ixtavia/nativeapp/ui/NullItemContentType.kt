package com.ixtavia.nativeapp.ui

/**
 * Gives each item a null content type, so all items share one.
 */
private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
