/*
 * Carries a scroll offset as horizontal and vertical deltas, both defaulting to zero.
 */
package com.ixriza.sdk.user.base.model

data class ScrollerViewByOffset(val dx: Int = 0, val dy: Int = 0)
