/*
 * Holds the app-wide appearance settings (language, resolved locale, skin, text scale and
 * keep-awake) as Compose snapshot state in one singleton, and stores each of them in the
 * "app_appearance" SharedPreferences. attach must run before any other member is used, because it
 * sets the context that preferences and text() read, then loads every saved value. Each setter
 * updates state first and then persists it, so composables that read the state recompose at once.
 * AppAppearance feeds the text scale, locale direction and skin into composition locals. The
 * settings composables show the current values and open a radio dialog chosen by a saved picker
 * key; that dialog's selections call the setters.
 */
package com.pelnotra.local

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.LocaleList
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FormatSize
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.Locale

object AppPreferences {

    /**
     * The application context, set by attach; because the property is lateinit, reading
     * preferences or calling text() before attach throws.
     */
    private lateinit var base: Context
    /**
     * The locale-specific Resources built by changeLanguage, null until its first run; being
     * snapshot state, any composable that calls text() during composition recomposes when the
     * language changes.
     */
    private var resources by mutableStateOf<Resources?>(null)

    /**
     * The stored choice: a member of supportedLanguages, or an empty string meaning "follow the
     * system"; locale holds what that choice resolved to.
     */
    var language by mutableStateOf("vi")
        private set

    /**
     * The Locale actually applied to resources, also used by AppAppearance to pick the layout
     * direction.
     */
    var locale by mutableStateOf(Locale.forLanguageTag("vi"))
        private set

    var skin by mutableStateOf(AppSkin.MIDNIGHT)
        private set

    /**
     * Percent of the system font scale; attach only loads values found in textScales, and 100
     * leaves text size unchanged.
     */
    var textScale by mutableIntStateOf(100)
        private set
    var keepAwake by mutableStateOf(false)
        private set

    /**
     * Looked up on each access instead of held in a field, so it can only be used after attach has
     * set base.
     */
    private val preferences: SharedPreferences
        get() = base.getSharedPreferences("app_appearance", Context.MODE_PRIVATE)

    /**
     * Loads every setting, replacing missing or unknown values with defaults: a saved skin name
     * matching no entry gives MIDNIGHT, and a saved scale of 95 (not in textScales) gives 100.
     */
    fun attach(context: Context) {
        base = context.applicationContext
        skin = AppSkin.entries.firstOrNull {
            it.name == preferences.getString("skin", null)
        } ?: AppSkin.MIDNIGHT
        preferences.getInt("text_scale", 100).let { saved ->
            textScale = if (saved in textScales) saved else 100
        }
        keepAwake = preferences.getBoolean("keep_awake", false)
        // persist is false because the value was just read from storage, so writing it back would
        // change nothing.
        changeLanguage(preferences.getString("language", "vi") ?: "vi", persist = false)
    }

    /**
     * Unsupported non-empty tags fall back to "vi", so "xx" resolves to Vietnamese. An empty tag
     * resolves through the system locale: "pt-BR" matches exactly; "pt-AO" has no exact match and
     * falls to the first "pt" entry, "pt-BR"; "zh-Hans-CN" falls to "zh-CN"; a system language
     * with no entry also ends at "vi".
     */
    fun changeLanguage(tag: String, persist: Boolean = true) {
        val selected = tag.takeIf { it.isEmpty() || it in supportedLanguages } ?: "vi"
        // Resources.getSystem() reflects the device configuration rather than the app's resources,
        // and locales[0] is the user's first preference.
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
        // Keeps the empty tag rather than the resolved one, so the "follow the system" choice
        // survives and is persisted as such.
        language = selected
        if (persist) preferences.edit().putString("language", selected).apply()
    }
    /**
     * The enum name is stored because attach matches saved values against AppSkin entry names.
     */
    fun chooseSkin(value: AppSkin) {
        skin = value
        preferences.edit().putString("skin", value.name).apply()
    }

    /**
     * No range check here; a value outside textScales stays for this run, but attach replaces it
     * with 100 on the next load.
     */
    fun chooseTextScale(value: Int) {
        textScale = value
        preferences.edit().putInt("text_scale", value).apply()
    }

    /**
     * Only stored and exposed here; nothing in this file reads keepAwake.
     */
    fun chooseKeepAwake(value: Boolean) {
        keepAwake = value
        preferences.edit().putBoolean("keep_awake", value).apply()
    }

    /**
     * Without args the plain getString is used, so a string containing a literal percent sign is
     * not passed through the formatter. Before the first changeLanguage, strings come from the
     * context's own resources.
     */
    fun text(id: Int, vararg args: Any): String {
        val resolvedResources = resources ?: base.resources
        return if (args.isEmpty()) resolvedResources.getString(id) else resolvedResources.getString(id, *args)
    }
}

/**
 * Order matters: the bare-language match in changeLanguage takes the first entry with that
 * language (pt-BR before pt-PT, zh-CN before zh-TW), and the language dialog lists the entries in
 * this order after the system option.
 */
val supportedLanguages = listOf(
    "en", "ar", "bg", "ca", "cs", "da", "de", "el", "es", "et",
    "fa", "fi", "fr", "hr", "hu", "id", "it", "he", "ja", "ko",
    "nl", "nb", "pl", "pt-BR", "pt-PT", "ro", "ru", "sk", "sl",
    "sv", "tr", "uk", "vi", "zh-CN", "zh-TW"
)

/**
 * MIDNIGHT is what readers get outside AppAppearance; being a static local, changing the provided
 * skin recomposes the whole provided subtree rather than only its readers.
 */
val LocalAppSkin = staticCompositionLocalOf { AppSkin.MIDNIGHT }

/**
 * The only scales attach accepts and the options the scale dialog offers, in percent.
 */
val textScales = listOf(88, 100, 110, 120)

// The settings screens' names for the current skin's colours (the getters in AppSkin.kt).
private val Accent: Color @Composable get() = accent
private val Panel: Color @Composable get() = panel
private val Muted: Color @Composable get() = muted
private val Border: Color @Composable get() = border

/**
 * Not composable, so it also works outside composition, for example for the toast in openStore.
 */
fun uiText(@StringRes id: Int, vararg args: Any): String =
    AppPreferences.text(id, *args)

/** The same lookup called on the id: R.string.x.uiText(). */
@JvmName("uiTextOf")
fun @receiver:StringRes Int.uiText(vararg args: Any): String = AppPreferences.text(this, *args)

// Applies the chosen text scale (percent) to the font scale and mirrors layout for RTL locales.
@Composable
fun AppAppearance(content: @Composable () -> Unit) {
    // The density is kept so dp sizes stay the same, while the font scale is multiplied; a system
    // font scale of 1.0 with textScale 110 gives 1.1, so only sp-based text grows.
    val base = LocalDensity.current
    val density = Density(base.density, base.fontScale * AppPreferences.textScale / 100f)
    // Locales such as "ar", "fa" and "he" give RTL, which mirrors the whole layout below.
    val direction = if (TextUtils.getLayoutDirectionFromLocale(AppPreferences.locale) == View.LAYOUT_DIRECTION_RTL) {
        LayoutDirection.Rtl
    } else {
        LayoutDirection.Ltr
    }
    // Reading AppPreferences state here makes this provider recompose when the skin, scale or
    // locale changes.
    CompositionLocalProvider(
        LocalDensity provides density,
        LocalLayoutDirection provides direction,
        LocalAppSkin provides AppPreferences.skin,
        content = content
    )
}

/**
 * The when is exhaustive over the enum, so adding a skin requires a new label branch here.
 */
fun skinLabel(value: AppSkin): String = when (value) {
    AppSkin.MIDNIGHT -> uiText(R.string.mp_xanh_em_9b93058)
    AppSkin.IVORY -> uiText(R.string.mp_giay_nga_417b830)
    AppSkin.GRAPHITE -> uiText(R.string.mp_than_chi_1bcd6f4)
}

/**
 * Names each language in that language itself and capitalises the first letter by that locale's
 * rules: "fr" gives "français", which becomes "Français". The empty tag gets the system-option
 * label instead.
 */
private fun languageLabel(tag: String): String {
    if (tag.isEmpty()) return uiText(R.string.mp_theo_he_thong_502a3e0)
    val locale = Locale.forLanguageTag(tag)
    val name = locale.getDisplayName(locale)
    return name.replaceFirstChar { it.titlecase(locale) }
}

@Composable
fun AppearanceSettings() {
    // Null while no dialog is open, otherwise one of "language", "skin" or "scale";
    // rememberSaveable keeps an open dialog across configuration changes.
    var picker by rememberSaveable { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(uiText(R.string.mp_giao_dien_705b423), style = MaterialTheme.typography.titleSmall, color = Accent)
        Surface(shape = MaterialTheme.shapes.large, color = Panel) {
            Column(verticalArrangement = Arrangement.Top) {
                SettingChoice(
                    uiText(R.string.mp_ngon_ngu_ung_dung_5aa0b4f),
                    languageLabel(AppPreferences.language),
                    Icons.Rounded.Language
                ) { picker = "language" }
                SettingChoice(
                    uiText(R.string.mp_giao_dien_705b423),
                    skinLabel(AppPreferences.skin),
                    Icons.Rounded.Palette
                ) { picker = "skin" }
                SettingChoice(
                    uiText(R.string.mp_co_chu_dbdd6cb),
                    "${AppPreferences.textScale}%",
                    Icons.Rounded.FormatSize
                ) { picker = "scale" }
                // A static row with no click action, only informing that changes apply and save at
                // once.
                ListItem(
                    headlineContent = { Text(uiText(R.string.mp_ap_dung_ngay)) },
                    supportingContent = { Text(uiText(R.string.mp_thay_doi_duoc_luu_tu_dong)) },
                    leadingContent = { Icon(Icons.Rounded.Info, null, tint = Accent) },
                    trailingContent = { Icon(Icons.Rounded.Check, null, tint = Muted) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                )
            }
        }
    }

    // Every dialog clears picker both on cancel and after a selection, and a selection calls the
    // setter before clearing it, so the choice is applied and persisted. The language options
    // start with the empty tag for the system choice.
    when (picker) {
        "language" -> SettingsRadioDialog(
            title = uiText(R.string.mp_chon_ngon_ngu_302a3af),
            options = listOf("") + supportedLanguages,
            selected = AppPreferences.language,
            onCancel = { picker = null },
            onSelect = {
                AppPreferences.changeLanguage(it)
                picker = null
            },
            name = ::languageLabel
        )
        "skin" -> SettingsRadioDialog(
            title = uiText(R.string.mp_chon_giao_dien_918580d),
            options = AppSkin.entries,
            selected = AppPreferences.skin,
            onCancel = { picker = null },
            onSelect = {
                AppPreferences.chooseSkin(it)
                picker = null
            },
            name = ::skinLabel,
            preview = {
                Box(Modifier.size(18.dp).clip(CircleShape).background(it.rootBackground))
            }
        )
        "scale" -> SettingsRadioDialog(
            title = uiText(R.string.mp_chon_co_chu_04ceb55),
            options = textScales,
            selected = AppPreferences.textScale,
            onCancel = { picker = null },
            onSelect = {
                AppPreferences.chooseTextScale(it)
                picker = null
            },
            name = { "$it%" }
        )
    }
}

@Composable
private fun SettingChoice(
    title: String,
    value: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // One clickable settings row showing a title, the current value and a chevron.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(value) },
        leadingContent = { Icon(icon, null, tint = Accent) },
        trailingContent = { Icon(Icons.Rounded.ChevronRight, null, tint = Muted) },
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/**
 * Generic over the option type (String tag, AppSkin or Int scale) and marks the selected option by
 * ==. Picking a row applies it at once through onSelect, so the only button is a cancel button in
 * the confirm slot. The preview slot defaults to drawing nothing.
 */
@Composable
private fun <T> SettingsRadioDialog(
    title: String,
    options: List<T>,
    selected: T,
    onCancel: () -> Unit,
    onSelect: (T) -> Unit,
    name: (T) -> String,
    preview: @Composable (T) -> Unit = {}
) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.mp_huy_7687c27)) } },
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                // The list is capped at 420 dp tall so the long language list scrolls inside the
                // dialog.
                items(options) { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .selectable(selected = option == selected, onClick = { onSelect(option) })
                            .padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the row's selectable handles the tap, giving one
                        // click target for the whole row.
                        RadioButton(selected = option == selected, onClick = null)
                        preview(option)
                        // weight(1f) lets the label take the width left after the radio button and
                        // preview.
                        Text(name(option), modifier = Modifier.weight(1f).padding(start = 8.dp))
                    }
                }
            }
        }
    )
}

/**
 * Shows a rating row that opens the store and an about row that opens a dialog with the version
 * passed in.
 */
@Composable
fun AppInformationSettings(version: String) {
    val context = LocalContext.current
    // Saved across configuration changes, like picker.
    var about by rememberSaveable { mutableStateOf(false) }
    // Opens the store listing in the Play Store app, falling back to the web page.
    fun openStore() {
        // The package name is the store id in both the app intent and the web intent.
        val packageId = context.packageName
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId"))
            .setPackage("com.android.vending")
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageId"))
        // startActivity throws when no activity can handle an intent, for example when the Play
        // Store app is missing; runCatching turns that into the web fallback and, if that fails
        // too, a toast.
        runCatching { context.startActivity(store) }.onFailure {
            runCatching { context.startActivity(web) }.onFailure {
                Toast.makeText(context, uiText(R.string.mp_khong_the_mo_google_play_b2a0de8), Toast.LENGTH_SHORT).show()
            }
        }
    }
    Surface(shape = MaterialTheme.shapes.large, color = Panel) {
        Column(verticalArrangement = Arrangement.Top) {
            ListItem(
                headlineContent = { Text(uiText(R.string.mp_dat_danh_gia_5_sao_3402bf3)) },
                modifier = Modifier.clickable(onClick = ::openStore),
                leadingContent = { Icon(Icons.Rounded.Star, null, tint = Accent) },
                trailingContent = { Icon(Icons.Rounded.ChevronRight, null, tint = Muted) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
            HorizontalDivider(color = Border)
            ListItem(
                headlineContent = { Text(uiText(R.string.mp_ve_ung_dung_a27c3ac)) },
                modifier = Modifier.clickable { about = true },
                supportingContent = { Text(uiText(R.string.mp_phien_ban_p1_ca6c3ca, version)) },
                leadingContent = { Icon(Icons.Rounded.Info, null, tint = Accent) },
                trailingContent = { Icon(Icons.Rounded.ChevronRight, null, tint = Muted) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }
    }
    // Closes both on outside dismissal and through its single button.
    if (about) {
        AlertDialog(
            onDismissRequest = { about = false },
            confirmButton = { TextButton({ about = false }) { Text(stringResource(R.string.mp_dong_1345c2e)) } },
            title = { Text(uiText(R.string.mp_ve_ung_dung_a27c3ac)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(uiText(R.string.mp_phien_ban_p1_ca6c3ca, version), fontWeight = FontWeight.SemiBold)
                    Text(uiText(R.string.mp_trinh_phat_nhac_va_video_tren_thiet_bi_45fc442))
                    // The package name is shown muted under the description.
                    Text(context.packageName, color = Muted)
                }
            }
        )
    }
}
