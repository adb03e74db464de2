/*
 * Stand-in for the StringFog class that the string-hiding build plugin generates at build time.
 * It hands its argument back unchanged and decodes nothing.
 */
package com.ixriza.sdk.user.base

object StringFog {
    @JvmStatic
    fun decrypt(data: String): String = data
}
