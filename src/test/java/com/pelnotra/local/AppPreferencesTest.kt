package com.pelnotra.local

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val stored = context.getSharedPreferences("app_appearance", Context.MODE_PRIVATE)

    // AppPreferences is one object for the whole run: later tests get it back at its defaults.
    @After
    fun reset() {
        stored.edit().clear().commit()
        AppPreferences.attach(context)
    }

    @Test
    fun unknownStoredValuesFallBackAndChoicesSurviveARestart() {
        stored.edit().putString("skin", "NEON").putInt("text_scale", 130).putString("language", "xx").commit()
        AppPreferences.attach(context)
        assertEquals(listOf(AppSkin.MIDNIGHT, 100, "vi"), listOf(AppPreferences.skin, AppPreferences.textScale, AppPreferences.language))

        AppPreferences.changeLanguage("")
        AppPreferences.chooseSkin(AppSkin.IVORY)
        AppPreferences.chooseTextScale(120)
        AppPreferences.chooseKeepAwake(true)
        AppPreferences.attach(context)
        // The empty tag stays, so the app keeps following the system language (en-US here).
        assertEquals(listOf(AppSkin.IVORY, 120, true, "", "en"), listOf(
            AppPreferences.skin, AppPreferences.textScale, AppPreferences.keepAwake, AppPreferences.language, AppPreferences.locale.language,
        ))
    }
}
