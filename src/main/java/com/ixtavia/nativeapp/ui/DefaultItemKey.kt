package com.ixtavia.nativeapp.ui

// Default key function for `items(...)`: every item gets a null key.
private object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * The item is ignored, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
