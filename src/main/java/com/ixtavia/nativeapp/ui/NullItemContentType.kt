package com.ixtavia.nativeapp.ui

/**
 * Nothing? permits only null, so every item shares one content type.
 */
private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
