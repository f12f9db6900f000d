package com.pelnotra.local

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

object AppPreferences {

    /**
     * Must be set by attach() before any other member is used, since preferences and text() read
     * it.
     */
    private lateinit var base: Context
    /**
     * Null until changeLanguage() first runs; text() then falls back to the base resources.
     */
    private var resources by mutableStateOf<Resources?>(null)

    var language by mutableStateOf("vi")
        private set

    var locale by mutableStateOf(Locale.forLanguageTag("vi"))
        private set

    var skin by mutableStateOf(AppSkin.MIDNIGHT)
        private set

    var textScale by mutableIntStateOf(100)
        private set
    var keepAwake by mutableStateOf(false)
        private set

    private val preferences: SharedPreferences
        get() = base.getSharedPreferences("app_appearance", Context.MODE_PRIVATE)

    fun attach(context: Context) {
        base = context.applicationContext
        // A missing or unknown stored name falls back to MIDNIGHT, so renaming an entry resets
        // saved choices.
        skin = AppSkin.entries.firstOrNull {
            it.name == preferences.getString("skin", null)
        } ?: AppSkin.MIDNIGHT
        // A stored scale outside textScales is replaced by 100.
        preferences.getInt("text_scale", 100).let { saved ->
            textScale = if (saved in textScales) saved else 100
        }
        keepAwake = preferences.getBoolean("keep_awake", false)
        // Not persisted again, because the value was just read from storage.
        changeLanguage(preferences.getString("language", "vi") ?: "vi", persist = false)
    }

    fun changeLanguage(tag: String, persist: Boolean = true) {
        // Unsupported tags fall back to "vi"; an empty tag is kept.
        val selected = tag.takeIf { it.isEmpty() || it in supportedLanguages } ?: "vi"
        val system = Resources.getSystem().configuration.locales[0]
        val target = if (selected.isEmpty()) {
            // An empty tag follows the system locale: full tag match first, then the bare language.
            val matched =
                supportedLanguages.firstOrNull { it.equals(system.toLanguageTag(), ignoreCase = true) }
                    ?: supportedLanguages.firstOrNull { Locale.forLanguageTag(it).language == system.language }
            Locale.forLanguageTag(matched ?: "vi")
        } else {
            Locale.forLanguageTag(selected)
        }
        locale = target
        // text() resolves strings through these resources, so they carry the chosen locale.
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocales(LocaleList(target))
        resources = base.createConfigurationContext(configuration).resources
        // Holds the selected tag, which may be empty, while locale holds the resolved one, so a
        // follow-system choice survives a restart.
        language = selected
        if (persist) preferences.edit().putString("language", selected).apply()
    }
    fun chooseSkin(value: AppSkin) {
        skin = value
        preferences.edit().putString("skin", value.name).apply()
    }

    fun chooseTextScale(value: Int) {
        textScale = value
        preferences.edit().putInt("text_scale", value).apply()
    }

    fun chooseKeepAwake(value: Boolean) {
        keepAwake = value
        preferences.edit().putBoolean("keep_awake", value).apply()
    }

    fun text(id: Int, vararg args: Any): String {
        val resolvedResources = resources ?: base.resources
        return if (args.isEmpty()) resolvedResources.getString(id) else resolvedResources.getString(id, *args)
    }
}
