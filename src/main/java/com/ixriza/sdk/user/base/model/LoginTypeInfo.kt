/*
 * Describes one login option: a sort value, a platform key, label text resources, and icon,
 * background and text color resources with defaults. Its checks sort the platform by comparing it
 * with constants that StringFog decrypts on each call.
 */
package com.ixriza.sdk.user.base.model

import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog

data class LoginTypeInfo(val order: Float,
                         val platform: String,
                         val bindTextRes: Int,
                         val loginTextRes:Int,
                         val registerTextRes:Int,
                         var iconRes: Int = R.drawable.uc_icon_email,
                         var unBindIconRes: Int = R.drawable.uc_icon_email,
                         var normalBackground: Int = R.drawable.uc_bind_button_bg_selector,
                         var normalTextColor: Int = R.color.uc_bind_thirdparty_vertical_list_item_text_selector,
                         var launchUnBindIconRes: Int = R.drawable.uc_icon_email,
                         var launchNormalBackground: Int = R.drawable.uc_bind_button_bg_selector,
                         var launchNormalTextColor: Int = R.color.uc_bind_thirdparty_vertical_list_item_text_selector) {
    /**
     * Returns true only when the platform matches neither of the two decrypted constants.
     */
    fun isThirdParty():Boolean {
        return platform != StringFog.decrypt("") && platform != StringFog.decrypt("")
    }

    /**
     * Returns true when the platform matches either of its two decrypted constants.
     */
    fun isPassport():Boolean {
        return platform == StringFog.decrypt("") || platform == StringFog.decrypt("")
    }

    /**
     * Compares the platform with one decrypted constant, decrypted again on every call.
     */
    fun isEmailPassport():Boolean {
        return platform == StringFog.decrypt("")
    }

    /**
     * Checks a single decrypted constant, the same way as the email check.
     */
    fun isMobilePassport():Boolean {
        return platform == StringFog.decrypt("")
    }
}
