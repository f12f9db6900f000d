/*
 * Checks the Settings tab through MainActivity: open() starts the app and taps the Settings tab,
 * then each test taps nodes found by the text they show. The results are then read back from what
 * the app applied or handed out: layout direction and font scale after a restart, the stored skin,
 * the status bar icon appearance, the clipboard, a saved PNG and a toast. JUnit builds one class
 * instance per test, so each test gets its own AppHarness. close() stops StandInServer after every
 * test, including the one that started it.
 */
package com.pelnotra.local

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat
import com.pelnotra.stubs.StandInServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Settings tab as MainActivity shows and applies it. */
@RunWith(RobolectricTestRunner::class)
class SettingsAppTest {
    private val h = AppHarness()
    private lateinit var tree: ComposeTree

    @After fun close() { h.close(); StandInServer.stop() }

    /**
     * Matches shown text and content descriptions only, not the text inside editable fields.
     */
    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * first() throws if no node shows the text.
     */
    private fun node(text: String) = tree.nodes().first { text in texts(it) }

    /** Taps the clickable node that shows [text]. */
    private fun tap(text: String) {
        tree.nodes().first { SemanticsActions.OnClick in it.config && text in texts(it) }.config[SemanticsActions.OnClick].action!!()
        h.idle(300)
    }

    /**
     * The tree is built after h.start(), because it reads the activity that start creates.
     */
    private fun open() {
        h.start()
        tree = ComposeTree(h.activity)
        tap(MainTab.SETTINGS.label)
    }

    @Test
    fun languageSkinAndTextSizeApplyAndSurviveARestart() {
        open()
        tap(uiText(R.string.mp_ngon_ngu_ung_dung_5aa0b4f))
        tap("English")
        // CommunitySettings words its own labels in both languages; the rest has no translation.
        assertTrue(tree.has("Ecosystem") && tree.has(uiText(R.string.mp_giao_dien_705b423)))
        tap(uiText(R.string.mp_ngon_ngu_ung_dung_5aa0b4f))
        // Choosing Arabic should give a right-to-left layout, which is checked after the restart.
        tap("العربية")
        tap(uiText(R.string.mp_giao_dien_705b423))
        tap(skinLabel(AppSkin.IVORY))
        tap(uiText(R.string.mp_co_chu_dbdd6cb))
        tap("120%")

        // After the restart the old tree still points at the previous activity, so a new one is
        // built.
        h.restart()
        tree = ComposeTree(h.activity)
        // The Home tab label's layout info carries the direction and density the app composed
        // with; the "120%" choice shows as fontScale 1.2.
        val label = node(MainTab.HOME.label).layoutInfo
        assertEquals(LayoutDirection.Rtl, label.layoutDirection)
        assertEquals(1.2f, label.density.fontScale, 0.001f)
        assertEquals(AppSkin.IVORY, AppPreferences.skin)
        // A light skin asks for dark system bar icons.
        assertTrue(WindowCompat.getInsetsController(h.activity.window, h.activity.window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun aboutDonationAndTheStandInsNewerCatalog() {
        // The server is started before open() so the app's first requests can reach it. The wait
        // holds until a label the test expects from its catalog shows.
        StandInServer.start()
        open()
        h.waitUntil { tree.has("Trình phát trên web") }

        tap(uiText(R.string.mp_ve_ung_dung_a27c3ac))
        assertTrue(tree.has(h.app.packageName))
        tap(uiText(R.string.mp_dong_1345c2e))

        tap("Sao chép số tài khoản")
        // The copy button must put exactly this digit string on the clipboard.
        assertEquals("000000000000", h.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tap("Tải mã VietQR")
        val saved = File.createTempFile("vietqr", ".png")
        val activity = shadowOf(h.activity)
        // The download asks for a document to create with type image/png. Answering with a temp
        // file's URI makes the app write the image there.
        val request = activity.nextStartedActivityForResult
        assertEquals("image/png", request.intent.type)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        h.waitUntil { ShadowToast.getTextOfLatestToast() == "Đã lưu mã VietQR." }
        // Each byte is masked with 0xff before becoming a char, so the byte 0x89 reads as 137
        // rather than -119; the four chars must be 0x89 followed by "PNG".
        assertEquals("\u0089PNG", saved.readBytes().take(4).map { (it.toInt() and 0xff).toChar() }.joinToString(""))
    }
}
