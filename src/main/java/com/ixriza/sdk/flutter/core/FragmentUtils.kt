package com.ixriza.sdk.flutter.core

import android.view.KeyEvent
import androidx.fragment.app.Fragment

object FragmentUtils {

    /** A back key released on the fragment's view calls block; the key is consumed when block answers true. */
    @JvmStatic
    fun handleBack(fragment: Fragment, block: () -> Boolean) {
        fragment.view?.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && block()
        }
    }

    /** The fragment's view takes focus, and again on each touch; the touch is consumed when block answers true. */
    @JvmStatic
    fun requestFocus(fragment: Fragment, block: () -> Boolean) {
        val view = fragment.view ?: return
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnTouchListener { v, _ ->
            v.requestFocus()
            block()
        }
    }
}
