/*
 * Content-type mapper that gives every item the same null type.
 */
package com.ixtavia.nativeapp.ui

object ManagementScreenNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
