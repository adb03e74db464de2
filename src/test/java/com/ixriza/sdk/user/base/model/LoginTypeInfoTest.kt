/*
 * Checks LoginTypeInfo's kind tests and default resources under Robolectric. A name passed through
 * StringFog.decrypt must count as passport, email passport and mobile passport but not as third
 * party, and "thirdparty" the reverse. With 0 for the three int arguments, the icon, background
 * and text color must still resolve to resources that load.
 */
package com.ixriza.sdk.user.base.model

import android.R.attr.state_pressed
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable
import com.ixriza.sdk.user.base.StringFog
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTypeInfoTest {
    @Test
    fun platformKindsComeFromTheHiddenNames() {
        val passport = LoginTypeInfo(1f, StringFog.decrypt(""), 0, 0, 0)
        assertTrue(passport.isPassport() && passport.isEmailPassport() && passport.isMobilePassport())
        assertFalse(passport.isThirdParty())

        val thirdParty = LoginTypeInfo(2f, "thirdparty", 0, 0, 0)
        assertTrue(thirdParty.isThirdParty())
        assertFalse(thirdParty.isPassport() || thirdParty.isEmailPassport() || thirdParty.isMobilePassport())
    }

    @Test
    fun defaultsNameResourcesThatLoad() {
        val info = LoginTypeInfo(1f, "thirdparty", 0, 0, 0)
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context.getDrawable(info.iconRes) is BitmapDrawable)
        assertTrue(context.getDrawable(info.normalBackground) is StateListDrawable)
        val text = context.getColorStateList(info.normalTextColor)
        // A pressed state giving another color shows the text color is a state list, not one fixed
        // color.
        assertNotEquals(text.defaultColor, text.getColorForState(intArrayOf(state_pressed), 0))
    }
}
