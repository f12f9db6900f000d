/*
 * Tests the equalizer state and its screen under Robolectric. AudioEffects.save and load
 * round-trip settings through the "audio_effects" preferences, clamping out-of-range stored gains
 * on load. EqualizerScreen is driven by calling semantics actions directly: it edits bands, saves,
 * renames and deletes presets kept in "eq_presets", and applies and resets presets.
 * AudioEffects.settings is shared state held outside the test instance, so setUp puts back the
 * defaults before each test. Every action is followed by idling the looper so the next node lookup
 * sees the recomposed tree.
 */
package com.pelnotra.local

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EqualizerScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppPreferences.attach(app)
        // Resetting here keeps one test's settings from leaking into the next.
        AudioEffects.settings.value = EqSettings()
    }

    /** Runs the main looper; ComposeTree.nodes() lays out what Compose leaves to the next draw. */
    private fun idle() = idleMainLooper(600)

    @Test
    fun loadRestoresWhatSaveWroteAndClampsStoredGains() {
        // Bands run from -4 to 5, so every band differs and a mix-up in band order would fail the
        // equality check.
        AudioEffects.settings.value = EqSettings(true, List(10) { it - 4f }, 3f, 0.5f, 0.25f, "Rock")
        val saved = AudioEffects.settings.value
        AudioEffects.save(app)
        AudioEffects.settings.value = EqSettings()
        AudioEffects.load(app)
        assertEquals(saved, AudioEffects.settings.value)
        // Out-of-range values are written behind AudioEffects' back; load must clamp band_0 from
        // 15 to 12 and bass from 2 to 1.
        app.getSharedPreferences("audio_effects", Context.MODE_PRIVATE).edit().putFloat("band_0", 15f).putFloat("bass", 2f).commit()
        AudioEffects.load(app)
        assertEquals(12f, AudioEffects.settings.value.bands[0])
        assertEquals(1f, AudioEffects.settings.value.bass)
    }

    @Test
    fun bandsPresetsAndResetThroughTheScreen() {
        // A bare ComponentActivity hosts only the screen, with a no-op lambda passed in.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { EqualizerScreen {} }
        idle()
        val tree = ComposeTree(activity)
        val prefs = app.getSharedPreferences("eq_presets", Context.MODE_PRIVATE)
        // Exact matches: a part such as "Bass Boost" also names the bass knob of the screen.
        fun node(text: String, action: SemanticsPropertyKey<*>) = tree.nodes().firstOrNull { n ->
            action in n.config && text in n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        } ?: error("No \"$text\" to act on among ${tree.texts()}")
        fun tap(text: String) {
            // The click lambda is invoked directly, then the looper is idled so the following
            // lookup sees the updated tree.
            node(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
            idle()
        }

        // Switch on, then raise the selected band (1 kHz): kept in AudioEffects and saved.
        tree.nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
        // Setting progress to 6 on the selected band's slider must change only band index 5.
        node(uiText(R.string.mp_muc_cua_dai_ang_chon_f963bec), SemanticsActions.SetProgress).config[SemanticsActions.SetProgress].action!!(6f)
        idle()
        assertEquals(EqSettings(enabled = true, bands = List(10) { if (it == 5) 6f else 0f }), AudioEffects.settings.value)
        // The change is written to storage at once, without an explicit save call.
        assertEquals(6f, app.getSharedPreferences("audio_effects", Context.MODE_PRIVATE).getFloat("band_5", 0f))

        fun openSheet() {
            // The opener's label includes the current preset name, so it is rebuilt from settings
            // on each call and follows the later renames.
            tap(uiText(R.string.mp_cai_san_p1_8d10a55, AudioEffects.settings.value.preset))
        }
        fun name(value: String) {
            // SetText replaces the whole field, so each refused name below does not append to the
            // previous one.
            tree.nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
            idle()
        }
        val save = uiText(R.string.mp_luu_preset_7979bfd)
        // A confirm button counts as enabled when its node lacks the Disabled property.
        fun canConfirm(label: String) = SemanticsProperties.Disabled !in node(label, SemanticsActions.OnClick).config

        // A blank name, the manual one or a built-in one (any case) can't be saved.
        openSheet()
        tap(uiText(R.string.mp_luu_cau_hinh_hien_tai_488ee0b))
        for (refused in listOf("   ", "thủ công", "ROCK")) {
            name(refused)
            // The refused name is the assertion message, so a failure shows which input got
            // through.
            assertFalse(refused, canConfirm(save))
        }
        name(" Mine ")
        tap(save)
        // The padded name is stored trimmed, as the only key.
        assertEquals(setOf("Mine"), prefs.all.keys)
        // The preset is stored as JSON whose "bands" array holds the raised gain of 6 at index 5.
        assertEquals(6.0, JSONObject(prefs.getString("Mine", null)!!).getJSONArray("bands").getDouble(5), 0.0)

        // Applying the saved preset, then renaming it, renames the active preset too.
        tap("Mine")
        assertEquals("Mine", AudioEffects.settings.value.preset)
        openSheet()
        tap(uiText(R.string.mp_chinh_sua_b59e652))
        tap(uiText(R.string.mp_oi_ten_p1_1775f62, "Mine"))
        name("Ours")
        tap(uiText(R.string.mp_doi_ten_mp_bba567b))
        // Renaming moves the stored key rather than adding one.
        assertEquals(setOf("Ours"), prefs.all.keys)
        assertEquals("Ours", AudioEffects.settings.value.preset)

        // Reopened, the sheet reads the preset back from storage; removing the active one returns to manual.
        tap(uiText(R.string.mp_ong_mau_eq_5b37677))
        openSheet()
        assertTrue(tree.has("Ours"))
        tap(uiText(R.string.mp_chinh_sua_b59e652))
        tap(uiText(R.string.mp_xoa_p1_f4a00b7, "Ours"))
        tap(uiText(R.string.mp_xoa_mp_6f313db))
        assertTrue(prefs.all.isEmpty())
        assertFalse(tree.has("Ours"))
        assertEquals("Thủ công", AudioEffects.settings.value.preset)

        // A built-in preset applies its bands; reset returns them to flat.
        tap("Bass Boost")
        assertEquals(eqPresets.getValue("Bass Boost"), AudioEffects.settings.value.bands)
        assertEquals("Bass Boost", AudioEffects.settings.value.preset)
        tap(uiText(R.string.mp_lam_lai_295230d))
        // Reset keeps the switch on but returns every other field to its default.
        assertEquals(EqSettings(enabled = true), AudioEffects.settings.value)
    }
}
