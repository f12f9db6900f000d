/*
 * SAMPLE MEDIA for the stand-in media store (tests and the start only): writes small real files into
 * a folder at run time instead of shipping binaries: tagged PCM WAV songs (a sine tone each; tags
 * written with jaudiotagger as ID3 + RIFF INFO, one with a cover: a PNG of one colour) and one
 * H.264 MP4 video (frames drawn here, encoded with jcodec).
 */
package stubs.media

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.logging.Level
import java.util.logging.Logger
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

object SampleMedia {
    // jaudiotagger logs every read and write; the samples are written quietly.
    private val quiet = Logger.getLogger("org.jaudiotagger").apply { level = Level.OFF }

    /** Tags of a sample song. */
    data class Song(
        val path: String, val title: String, val artist: String, val album: String, val genre: String,
        val albumArtist: String = artist, val track: Int = 1, val disc: Int = 1, val seconds: Int = 10, val tone: Double = 440.0,
        val cover: Int? = null,
    )

    /** The three songs [write] puts under Music/. */
    val songs = listOf(
        Song("Music/Ban mai/binh-minh.wav", "Bình minh", "Lan Anh", "Ban mai", "Pop", track = 1, cover = 0x008080),
        Song("Music/Ban mai/suong-som.wav", "Sương sớm", "Lan Anh", "Ban mai", "Pop", track = 2, tone = 523.25),
        Song("Music/Chiều/mua-chieu.wav", "Mưa chiều", "Quốc Bảo", "Chiều mưa", "Jazz", tone = 329.63),
    )

    /** The sample video [write] puts under Movies/. */
    const val VIDEO = "Movies/hoang-hon.mp4"

    /** Writes the three songs and the video into [folder] (files already there are kept). */
    fun write(folder: File) {
        songs.forEach { if (!File(folder, it.path).exists()) song(folder, it) }
        File(folder, VIDEO).takeIf { !it.exists() }?.let { video(it) }
    }

    /** Writes one tagged WAV song ([Song.seconds] of mono 16-bit PCM at 8 kHz) and returns it. */
    fun song(folder: File, song: Song): File {
        quiet.level = Level.OFF
        val file = File(folder, song.path).apply { parentFile.mkdirs() }
        val rate = 8000
        val samples = rate * song.seconds
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { wav.putShort((sin(it * 2 * PI * song.tone / rate) * 8000).toInt().toShort()) }
        file.writeBytes(wav.array())
        val audio = AudioFileIO.read(file)
        audio.tagOrCreateAndSetDefault.apply {
            setField(FieldKey.TITLE, song.title); setField(FieldKey.ARTIST, song.artist); setField(FieldKey.ALBUM, song.album)
            setField(FieldKey.ALBUM_ARTIST, song.albumArtist); setField(FieldKey.GENRE, song.genre)
            setField(FieldKey.TRACK, song.track.toString()); setField(FieldKey.DISC_NO, song.disc.toString())
            // The embedded cover: a 40×40 PNG of one colour.
            song.cover?.let { colour ->
                val png = ByteArrayOutputStream().also { out ->
                    ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 40, 40, IntArray(1600) { colour }, 0, 40) }, "png", out)
                }
                setField(ArtworkFactory.getNew().apply { binaryData = png.toByteArray(); mimeType = "image/png"; pictureType = 3 })
            }
        }
        audio.commit()
        return file
    }

    /** Writes a 2-second 96×64 H.264 MP4 at 10 frames a second: a colour sweep with a moving bar. */
    fun video(file: File): File {
        file.parentFile.mkdirs()
        val encoder = SequenceEncoder.createSequenceEncoder(file, 10)
        repeat(20) { frame ->
            val picture = Picture.create(96, 64, ColorSpace.RGB)
            val data = picture.getPlaneData(0)
            for (y in 0 until 64) for (x in 0 until 96) {
                val i = (y * 96 + x) * 3
                val bar = x / 8 == frame % 12
                // jcodec keeps samples as signed bytes centred on 0.
                data[i] = ((if (bar) 255 else frame * 12) - 128).toByte()
                data[i + 1] = ((if (bar) 255 else y * 3) - 128).toByte()
                data[i + 2] = ((if (bar) 255 else 160) - 128).toByte()
            }
            encoder.encodeNativeFrame(picture)
        }
        encoder.finish()
        return file
    }
}
