/*
 * Builds two settings sections, one for donations and one for a catalog of related sites, along
 * with the storage and network work behind the catalog. EcosystemSettings calls refreshEcosystem
 * on the IO dispatcher while it is visible. refreshEcosystem weighs a bundled asset, an atomically
 * written cache file and a server copy, and keeps the one with the highest catalogVersion. Each
 * entry's icons come through EcosystemIcon and loadEcosystemIcon, cached per catalog version. All
 * downloads go through readRemote under BASE, and every link button passes through
 * openCommunityLink.
 */
package com.pelnotra.local

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AtomicFile
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every remote path is appended to this prefix, so readRemote can only reach files under it.
 */
private const val BASE = "https://community.example/file/app/"
private const val CATALOG = "he-sinh-thai-websites.json"
private const val ACCOUNT = "000000000000"
/**
 * The prefix is escaped so its dots match literally, and only a lowercase file name ending in
 * .webp may follow it.
 */
private val iconUrlPattern = Regex(Regex.escape(BASE) + "([a-z0-9_-]+\\.webp)")

// Fetches a file below BASE over HTTPS without following redirects; any failure or non-200 answer yields null.
private fun <T> readRemote(path: String, decode: (InputStream) -> T?): T? = runCatching {
    (URL("$BASE$path").openConnection() as HttpsURLConnection).run {
        // Each timeout is 4.5 seconds. Because redirects are refused, a 3xx answer is simply a
        // non-200 code and yields null.
        connectTimeout = 4_500; readTimeout = 4_500; instanceFollowRedirects = false
        try {
            // A decoder that returns null, or throws, also ends as null, because runCatching wraps
            // the whole connection.
            if (responseCode != HttpsURLConnection.HTTP_OK) null else inputStream.use(decode)
        } finally {
            disconnect()
        }
    }
}.getOrNull()

/**
 * Turns catalog JSON into a Catalog, or throws if the schema or any required field does not hold.
 */
private fun parseCatalog(json: String): Catalog {
    val root = JSONObject(json)
    // Only schemaVersion exactly 1 is accepted. Any other value throws IllegalArgumentException,
    // which callers treat as an unusable catalog.
    require(root.getInt("schemaVersion") == 1)
    // The value must be a JSON integer above zero. For example, 3 passes, while 0, -2 or the
    // string "3" throw.
    val version = (root.get("catalogVersion") as? Int)?.takeIf { it > 0 } ?: throw IllegalArgumentException("Failed requirement.")
    val arr = root.getJSONArray("sites")
    // getJSONObject throws on any element that is not an object, so a single malformed site
    // rejects the whole catalog.
    val sites = (0 until arr.length()).map(arr::getJSONObject)
    // At least one site is required, and every site needs a non-blank title and url.
    require(sites.isNotEmpty() && sites.all { it.getString("title").isNotBlank() && it.getString("url").isNotBlank() })
    return Catalog(version, sites)
}

// Picks the newest of the bundled and cached catalogs, then asks the server for a newer one and caches it.
@Synchronized
internal fun Context.refreshEcosystem(): Catalog {
    // Errors from the bundled asset are not caught here, unlike the cache and server paths.
    val bundled = assets.open("ecosystem/$CATALOG").use { parseCatalog(it.bufferedReader().readText()) }
    val cache = AtomicFile(File(filesDir, "ecosystem-$CATALOG"))
    // A missing, unreadable or invalid cache file becomes null, so the bundled catalog is used.
    val cached = runCatching { parseCatalog(String(cache.readFully())) }.getOrNull()
    // On equal versions the bundled copy wins. For example, bundled 4 and cached 4 selects
    // bundled, while cached 5 selects the cache.
    val selected = if (cached != null && cached.version > bundled.version) cached else bundled
    // The current version goes along as a query parameter, but the answer is still checked
    // locally. Any network or parse failure falls back to selected.
    return readRemote("$CATALOG?current=${selected.version}") { stream ->
        val bytes = stream.readBytes()
        val remote = parseCatalog(String(bytes))
        // A server catalog that is not newer is neither cached nor returned.
        if (remote.version <= selected.version) return@readRemote selected
        // The raw bytes are written through AtomicFile, so a failed write leaves the old cache
        // intact. The rethrown IOException makes readRemote return null, and selected is used.
        cache.startWrite().let { output -> try { output.write(bytes); cache.finishWrite(output) } catch (error: IOException) { cache.failWrite(output); throw error } }
        remote
    } ?: selected
}

// Looks for the icon in the versioned file cache, then on the server (catalog versions above 1 only), then in the bundled assets.
internal fun Context.loadEcosystemIcon(iconUrl: String, version: Int): Bitmap? {
    // A URL outside BASE, or a name not matching the pattern, gives no icon. For example, BASE
    // followed by "player-1.webp" yields "player-1.webp".
    val fileName = iconUrlPattern.matchEntire(iconUrl)?.groupValues?.get(1) ?: return null
    // The catalog version is part of the cache name, so each new catalog version looks for fresh
    // icon files.
    val cache = File(filesDir, "ecosystem-$version-$fileName")
    BitmapFactory.decodeFile(cache.path)?.let { return it }
    // Version 1 never contacts the server and goes straight from the cache to the bundled assets.
    if (version > 1) readRemote("$fileName?v=$version") { stream ->
        val bytes = stream.readBytes()
        // Bodies over 4,000,000 bytes are dropped, which falls through to the bundled asset.
        if (bytes.size > 4_000_000) return@readRemote null
        // Bytes are cached only when they decode into a bitmap. A failed write is ignored, and the
        // bitmap is still shown.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { runCatching { cache.writeBytes(bytes) } }
    }?.let { return it }
    // Falls back to an asset with the same file name, or null if there is none or it cannot be
    // decoded.
    return runCatching { assets.open("ecosystem/$fileName").use(BitmapFactory::decodeStream) }.getOrNull()
}

/**
 * Picks the Vietnamese text when vi is true, otherwise the English text.
 */
private fun label(vi: Boolean, viText: String, enText: String): String = if (vi) viText else enText

// One settings group on the skin's panel colour, its children stacked top to bottom.
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = panel) { Column(content = content) }
}

@Composable
private fun EcosystemIcon(iconUrl: String, version: Int, size: Int) {
    val context = LocalContext.current
    // Loading runs on the IO dispatcher and restarts whenever iconUrl or version changes. The
    // value stays null until a bitmap arrives.
    val bitmap by produceState<Bitmap?>(null, iconUrl, version) { value = withContext(Dispatchers.IO) { context.loadEcosystemIcon(iconUrl, version) } }
    val icon = bitmap
    val modifier = Modifier.size(size.dp)
    // A Spacer of the same size keeps the layout stable while the icon is missing. The corner
    // radius uses integer division, so a size of 54 gives 10dp and 20 gives 4dp.
    if (icon != null) Image(icon.asImageBitmap(), null, modifier.clip(RoundedCornerShape((size / 5).dp)), contentScale = ContentScale.Crop) else Spacer(modifier)
}

// Only plain https links with a host and without user info are opened.
private fun openCommunityLink(context: Context, value: String) {
    val uri = Uri.parse(value)
    // A link with an empty or absent host, another scheme, or user info is ignored without any
    // message.
    if (uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null) {
        // Any failure to start the activity, such as no app handling the link, is swallowed.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }
}
private fun copyToClipboard(context: Context, vi: Boolean, value: String, description: String) {
    // If the clipboard service is unavailable nothing is copied, yet the toast below still
    // appears.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(description, value))
    Toast.makeText(context, label(vi, "Đã sao chép.", "Copied."), Toast.LENGTH_SHORT).show()
}
@Composable
fun DonationSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vi = AppPreferences.locale.language == "vi"
    val paypal = "https://paypal.me/ExampleDonations"
    // The callback gets null when the user cancels the document picker, and then nothing is saved
    // and no toast is shown.
    val saveQr = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) scope.launch {
            val saved = withContext(Dispatchers.IO) {
                runCatching {
                    val qr = BitmapFactory.decodeResource(context.resources, R.drawable.donation_vietqr)
                    // The resource is decoded on every save. A null output stream, or any
                    // exception, counts as not saved.
                    context.contentResolver.openOutputStream(uri)?.use { qr.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
                }.getOrDefault(false)
            }
            Toast.makeText(
                context,
                if (saved) label(vi, "Đã lưu mã VietQR.", "VietQR saved.") else label(vi, "Không thể lưu mã VietQR.", "Could not save VietQR."),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
    Text(label(vi, "Ủng hộ MusicPlayer", "Support MusicPlayer"), color = accent, style = MaterialTheme.typography.titleSmall)
    SettingsCard { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("VietinBank", style = MaterialTheme.typography.titleLarge)
        Text(label(vi, "Chuyển khoản ngân hàng tại Việt Nam", "Bank transfer in Vietnam"))
        HorizontalDivider(); Text(label(vi, "Số tài khoản", "Account number"), style = MaterialTheme.typography.labelMedium)
        Text(ACCOUNT, style = MaterialTheme.typography.titleMedium, color = accent)
        Text(label(vi, "Chủ tài khoản", "Account holder"), style = MaterialTheme.typography.labelMedium); Text("NGUYEN VAN AN")
        Text(label(vi, "Nội dung chuyển khoản", "Transfer message"), style = MaterialTheme.typography.labelMedium); Text("MusicPlayer")
        Image(
            painter = painterResource(R.drawable.donation_vietqr),
            contentDescription = label(vi, "Mã VietQR chuyển khoản VietinBank", "VietinBank transfer QR code"),
            modifier = Modifier.align(Alignment.CenterHorizontally).widthIn(max = 240.dp).fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Fit,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The name is only a suggestion; the user chooses the final name and location in the
            // picker.
            FilledTonalButton(onClick = { saveQr.launch("MusicPlayer-VietQR.png") }) { Text(label(vi, "Tải mã VietQR", "Save VietQR")) }
            OutlinedButton(onClick = { copyToClipboard(context, vi, ACCOUNT, "VietinBank") }) { Text(label(vi, "Sao chép số tài khoản", "Copy account number")) }
        }
    } }
    SettingsCard { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("PayPal", style = MaterialTheme.typography.titleLarge); Text(label(vi, "Ủng hộ quốc tế", "International donations")); HorizontalDivider()
        Text(paypal, color = accent)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { openCommunityLink(context, paypal) }) { Text(label(vi, "Ủng hộ qua PayPal", "Donate via PayPal")) }
            OutlinedButton(onClick = { copyToClipboard(context, vi, paypal, "PayPal") }) { Text(label(vi, "Sao chép liên kết", "Copy link")) }
        }
    } }
}

@Composable
fun EcosystemSettings(visible: Boolean) {
    val context = LocalContext.current
    val vi = AppPreferences.locale.language == "vi"
    // The producer reruns whenever visible or context changes, and it only loads the catalog while
    // visible is true.
    val catalog by produceState<Catalog?>(null, context, visible) { if (visible) value = withContext(Dispatchers.IO) { context.refreshEcosystem() } }
    val shownCatalog = catalog
    Text(label(vi, "Hệ sinh thái", "Ecosystem"), color = accent, style = MaterialTheme.typography.titleSmall)
    // Shows a loading line until the first catalog arrives, then one block per entry with dividers
    // between them.
    SettingsCard { if (shownCatalog == null) Text(label(vi, "Đang tải danh mục…", "Loading catalog…"), modifier = Modifier.padding(12.dp))
    else shownCatalog.entries.forEachIndexed { index, entry ->
        if (index > 0) { HorizontalDivider() }
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A missing iconUrl becomes an empty string, which fails the pattern and leaves a
                // 54dp blank space.
                EcosystemIcon(entry.optString("iconUrl"), shownCatalog.version, 54)
                Text(entry.getString("title"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            }
            if (entry.optString("description").isNotBlank()) Text(entry.optString("description"), modifier = Modifier.fillMaxWidth())
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = { openCommunityLink(context, entry.optString("url")) }, contentPadding = PaddingValues(12.dp, 8.dp)) { Text(label(vi, "Mở website", "Visit website")) }
                // A missing array is treated as empty. Elements that are not objects are skipped
                // by the continue below.
                val webApps = entry.optJSONArray("webApps") ?: JSONArray()
                for (i in 0 until webApps.length()) {
                    val webApp = webApps.optJSONObject(i) ?: continue
                    FilledTonalButton(onClick = { openCommunityLink(context, webApp.optString("url")) }, contentPadding = PaddingValues(12.dp, 8.dp)) { Text(webApp.optString("label")) }
                }
                // Only Android downloads are offered.
                val downloads = entry.optJSONArray("downloads") ?: JSONArray()
                for (i in 0 until downloads.length()) {
                    val download = downloads.optJSONObject(i) ?: continue
                    // The platform match ignores case, so "Android" and "ANDROID" both qualify.
                    if (!download.optString("platform").equals("android", ignoreCase = true)) continue
                    FilledTonalButton(onClick = { openCommunityLink(context, download.optString("url")) }, contentPadding = PaddingValues(12.dp, 8.dp)) {
                        // The small icon is added only when the key exists. Even then, an
                        // unmatched URL leaves a 20dp blank space before the label.
                        if (download.has("iconUrl")) { EcosystemIcon(download.optString("iconUrl"), shownCatalog.version, 20); Spacer(Modifier.width(6.dp)) }
                        Text(download.optString("label"))
                    }
                }
            }
        }
    } }
}
