/*
 * Builds the video player's overflow menu and the dialogs that its entries open. The menu doesn't
 * show panels itself; each entry closes the menu and either reports a VideoPanel through onPanel
 * or runs a direct callback. The caller keeps that panel in state and passes it back to
 * VideoOptionPanel, which draws the matching dialog, or nothing when it is null. Panels read and
 * control the shared MediaController directly, and settings changes flow back through onDelay and
 * onSettingsChanged.
 */
package com.pelnotra.local

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessTime
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Loop
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import androidx.media3.session.MediaController

/**
 * Jump, bookmark and segment are disabled unless canSeek is true, and picture-in-picture is
 * disabled unless canPip is true. The capture entry is left out entirely when onCapture is null,
 * rather than shown disabled. A divider sets the audio track picker apart at the bottom.
 */
@Composable
fun VideoOptionsMenu(expanded: Boolean,onOpen:()->Unit,onClose:()->Unit,canSeek:Boolean,canPip:Boolean,onPanel:(VideoPanel)->Unit,onAudioOnly:()->Unit,onPip:()->Unit,onAudioTrack:()->Unit,onCapture:(()->Unit)?){Box(contentAlignment=Alignment.TopStart){VideoButton(Icons.Rounded.MoreHoriz,uiText(R.string.mp_tuy_chon_video_a04856b),true,onOpen);DropdownMenu(expanded,onClose,Modifier.width(264.dp)){VideoOption(Icons.Rounded.Bedtime,R.string.mp_hen_gio_tat_d826d2b,true,onClose){onPanel(VideoPanel.SLEEP)};VideoOption(Icons.Rounded.Speed,R.string.video_speed,true,onClose){onPanel(VideoPanel.SPEED)};VideoOption(Icons.Rounded.AccessTime,R.string.video_jump,canSeek,onClose){onPanel(VideoPanel.JUMP)};VideoOption(Icons.Rounded.Equalizer,R.string.mp_hieu_ung_am_thanh_295138b,true,onClose){onPanel(VideoPanel.EQ)};VideoOption(Icons.Rounded.MusicNote,R.string.video_audio_only,true,onClose,onAudioOnly);VideoOption(Icons.Rounded.PictureInPictureAlt,R.string.video_pip,canPip,onClose,onPip);VideoOption(Icons.Rounded.Info,R.string.video_info,true,onClose){onPanel(VideoPanel.INFO)};VideoOption(Icons.Rounded.BookmarkBorder,R.string.video_bookmark,canSeek,onClose){onPanel(VideoPanel.BOOKMARK)};VideoOption(Icons.Rounded.Loop,R.string.video_segment,canSeek,onClose){onPanel(VideoPanel.SEGMENT)};VideoOption(Icons.Rounded.PlaylistAdd,R.string.video_save_queue,true,onClose){onPanel(VideoPanel.SAVE_QUEUE)};VideoOption(Icons.Rounded.Settings,R.string.video_controls,true,onClose){onPanel(VideoPanel.CONTROLS)};VideoOption(Icons.Rounded.HelpOutline,R.string.video_tips,true,onClose){onPanel(VideoPanel.TIPS)};if(onCapture!=null)VideoOption(Icons.Rounded.PhotoCamera,R.string.video_capture,true,onClose,onCapture);VideoOption(Icons.Rounded.Sync,R.string.video_audio_delay,true,onClose){onPanel(VideoPanel.DELAY)};HorizontalDivider();VideoOption(Icons.Rounded.Audiotrack,R.string.mp_chon_am_thanh_8a98095,true,onClose,onAudioTrack)}}}
/**
 * The click runs close before action, so the menu is dismissed before any panel the action selects
 * is shown.
 */
@Composable
private fun VideoOption(icon:ImageVector,label:Int,enabled:Boolean,close:()->Unit,action:()->Unit){DropdownMenuItem(text={Text(uiText(label))},leadingIcon={Icon(icon,null)},enabled=enabled,onClick={close();action()})}
/**
 * The delay slider spans 0 to 2000 with 39 steps, which gives 41 stops 50 ms apart. The reported
 * value is rounded down to a multiple of 50 by integer division, so 1237.6 becomes 1237, then 24,
 * then 1200. The jump field is reset whenever mediaId changes, starts from the current position
 * and keeps at most 14 characters. Input such as "1:05" folds to 65 and then 65000 ms; if the
 * duration is 60000 the target is null, so the field shows an error and Jump is disabled. A blank
 * field disables Jump without an error. Bookmark, tips and segment draw nothing in this function.
 * The save-queue picker lists names from one remembered read of the playlists. On a pick it reads
 * them again, appends the queue's non-blank media ids and removes duplicates, so existing entries
 * keep their order and new ids follow. Info shows the size only when both dimensions are positive,
 * and the duration only when it is positive.
 */
@Composable
fun VideoOptionPanel(panel:VideoPanel?,player:MediaController,duration:Long,canFinish:Boolean,settings:SharedPreferences,mediaId:String,delayMs:Int,onDelay:(Int)->Unit,settingsRevision:Int,onSettingsChanged:()->Unit,onClose:()->Unit){val context=LocalContext.current;when(panel){null->Unit;VideoPanel.SLEEP->SleepTimerSheet(canFinish,onClose);VideoPanel.EQ->DialogSurface(onClose){EqualizerScreen(onClose)};VideoPanel.SPEED->VideoSpeedSheet(player,settings,mediaId,onClose);VideoPanel.DELAY->VideoDialog(R.string.video_audio_delay,onClose){Text(uiText(R.string.video_delay_value,delayMs));Slider(delayMs.toFloat(),{onDelay(it.toInt()/50*50)},valueRange=0f..2000f,steps=39)};VideoPanel.JUMP->{var text by remember(mediaId){mutableStateOf(timeLabel(player.currentPosition))};val target=videoTimeInput(text)?.takeIf{it<=duration};val error=text.isNotBlank()&&target==null;AlertDialog(onClose,confirmButton={TextButton({target?.let(player::seekTo);onClose()},enabled=target!=null){Text(uiText(R.string.jump))}},dismissButton={TextButton(onClose){Text(uiText(R.string.close))}},title={Text(uiText(R.string.video_jump))},text={OutlinedTextField(text,{text=it.take(14)},label={Text(uiText(R.string.video_time_hint))},isError=error,singleLine=true)})};VideoPanel.REPEAT->VideoDialog(R.string.video_repeat,onClose){listOf(Player.REPEAT_MODE_OFF to R.string.mp_tat_e149b2f,Player.REPEAT_MODE_ONE to R.string.video_repeat_one,Player.REPEAT_MODE_ALL to R.string.video_repeat_all).forEach{(mode,label)->TextButton({player.repeatMode=mode;onClose()}){Text(if(player.repeatMode==mode)"✓ ${uiText(label)}" else uiText(label))}}};VideoPanel.INFO->VideoDialog(R.string.video_info,onClose){Text(player.currentMediaItem?.mediaMetadata?.title?.toString().orEmpty());val size=player.videoSize;if(size.width>0&&size.height>0)Text("${size.width} × ${size.height}");if(duration>0L)Text(timeLabel(duration))};VideoPanel.BOOKMARK,VideoPanel.TIPS,VideoPanel.SEGMENT->Unit;VideoPanel.SAVE_QUEUE->{val playlists=remember{readPlaylists(context)};PlaylistPicker(playlists.keys.sortedWith(String.CASE_INSENSITIVE_ORDER),onClose){name->val ids=(0 until player.mediaItemCount).map{player.getMediaItemAt(it).mediaId}.filter(String::isNotBlank);val current=readPlaylists(context);savePlaylists(context,current+(name to((current[name].orEmpty()+ids).distinct())));onClose()}};VideoPanel.CONTROLS->DialogSurface(onClose){VideoControlSettings(settings,settingsRevision,onSettingsChanged,onClose)}}}
/**
 * Gives a panel a title, one close button and a scrollable column with 8 dp gaps, so long content
 * such as the repeat options or media info stays reachable on small screens.
 */
@Composable
private fun VideoDialog(title:Int,close:()->Unit,content:@Composable ColumnScope.()->Unit){AlertDialog(close,confirmButton={TextButton(close){Text(uiText(R.string.close))}},title={Text(uiText(title))},text={Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){content()}})}
/**
 * Turning off usePlatformDefaultWidth together with fillMaxSize lets the equalizer and control
 * settings fill the whole window instead of the platform's default dialog width, drawn on the
 * background colour.
 */
@Composable private fun DialogSurface(close:()->Unit,content:@Composable ()->Unit){Dialog(close,DialogProperties(usePlatformDefaultWidth=false)){Surface(Modifier.fillMaxSize(),color=background,content=content)}}
// Parses "s", "m:s" or "h:m:s" into milliseconds; null when malformed or out of range.
private fun videoTimeInput(value:String):Long?{val parts=value.trim().split(':');if(parts.size !in 1..3)return null;val numbers=parts.map{it.toLongOrNull()?.takeIf{n->n>=0}?:return null};if(numbers.first()>1_000_000||numbers.drop(1).any{it>=60})return null;return numbers.fold(0L){total,part->total*60+part}*1_000}
