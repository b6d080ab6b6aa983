/*
 * A WebView that reports reading activity before handling each touch, key press or generic motion
 * event. It reads the callback from State at event time, then lets WebView handle the event as
 * usual and returns its result unchanged.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebView

import androidx.compose.runtime.State

class ReadingWebView internal constructor(
    context: Context,
    private val onReadingActivity: State<() -> Unit>,
) : WebView(context) {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        onReadingActivity.value()
        return super.onTouchEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        onReadingActivity.value()
        return super.onKeyDown(keyCode, event)
    }

    override fun onGenericMotionEvent(event: android.view.MotionEvent): Boolean {
        onReadingActivity.value()
        return super.onGenericMotionEvent(event)
    }
}
