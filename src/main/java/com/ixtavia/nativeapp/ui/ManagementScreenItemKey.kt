package com.ixtavia.nativeapp.ui

// Maps a list index to the key of the item at that position.
public class ManagementScreenItemKey<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException if index is outside items.
        return key.invoke(items.get(index))
    }
}
