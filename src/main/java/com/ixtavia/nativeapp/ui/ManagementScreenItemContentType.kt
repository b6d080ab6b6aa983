package com.ixtavia.nativeapp.ui

// Maps a list index to the content type of the item at that position.
public class ManagementScreenItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException if index is outside items.
        return contentType.invoke(items.get(index))
    }
}
