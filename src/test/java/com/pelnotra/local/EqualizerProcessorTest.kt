/*
 * Feeds PCM through a new EqualizerProcessor on each call, configured as 16-bit stereo at 48 kHz,
 * and reads back every output sample. The processor takes its bands and preamp from the shared
 * AudioEffects.settings, and its boost and delay from VideoAudio.config. Each test sets them
 * before processing, and both are reset around every test. Covered are flat or disabled
 * pass-through, the gain from a raised band or a preamp with clamping, and a video's boost and
 * delay.
 */
package com.pelnotra.local

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** EqualizerProcessor as PlaybackService's audio sink runs it: 16-bit stereo PCM at 48 kHz. */
@RunWith(RobolectricTestRunner::class)
class EqualizerProcessorTest {
    @Before
    @After
    fun reset() {
        AudioEffects.settings.value = EqSettings()
        VideoAudio.config = VideoAudioConfig()
    }

    /** Runs [samples] (interleaved stereo) through a fresh processor; [end] also queues end of stream. */
    private fun process(samples: ShortArray, end: Boolean = false): ShortArray {
        val processor = EqualizerProcessor()
        processor.configure(AudioFormat(48_000, 2, C.ENCODING_PCM_16BIT))
        // Media3 audio processors take a configured format only on flush, so flush comes before
        // any input.
        processor.flush()
        val input = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        input.asShortBuffer().put(samples)
        val out = ArrayList<Short>()
        fun drain() = processor.output.let { while (it.hasRemaining()) out += it.short }
        processor.queueInput(input)
        drain()
        if (end) {
            processor.queueEndOfStream()
            drain()
        }
        return out.toShortArray()
    }

    /** 0.1 s of a 1 kHz tone on both channels. */
    private fun tone(amplitude: Double) =
        ShortArray(9_600) { (amplitude * sin(2 * PI * 1000 * (it / 2) / 48_000.0)).roundToInt().toShort() }

    /**
     * Only the second half counts, after the filter has settled. For example, a sine of amplitude
     * 4,000 has an RMS near 2,828.
     */
    private fun rms(samples: ShortArray) = sqrt(samples.drop(samples.size / 2).sumOf { it.toDouble() * it } / (samples.size / 2))

    @Test
    fun flatPassesThroughAndARaisedBandChangesTheTone() {
        val input = tone(4_000.0)
        AudioEffects.settings.value = EqSettings(enabled = true)
        assertArrayEquals(input, process(input))
        val raised = EqSettings(enabled = true, bands = List(10) { if (it == 5) 12f else 0f })
        // Switched off, even a raised band leaves the samples alone.
        AudioEffects.settings.value = raised.copy(enabled = false)
        assertArrayEquals(input, process(input))
        // +12 dB at 1 kHz: about four times the level once the filter settles.
        AudioEffects.settings.value = raised
        val ratio = rms(process(input)) / rms(input)
        // +12 dB is 10^(12/20) ≈ 3.98 times the amplitude.
        assertTrue("ratio $ratio", ratio in 3.5..4.5)
    }

    @Test
    fun preampScalesAndLoudSamplesClampInsteadOfWrapping() {
        AudioEffects.settings.value = EqSettings(enabled = true, preamp = 6f)
        // 6 dB = ×1.995.
        assertArrayEquals(shortArrayOf(1995, -1995), process(shortArrayOf(1000, -1000)))
        AudioEffects.settings.value = EqSettings(enabled = true, preamp = 12f)
        // 20,000 × 3.981 would exceed 32,767, so it clamps to the 16-bit limits, while 1,000
        // becomes 3,981.
        assertArrayEquals(shortArrayOf(32767, -32768, 3981, -3981), process(shortArrayOf(20_000, -20_000, 1000, -1000)))
    }

    @Test
    fun videoBoostAndDelayReachTheOutput() {
        val input = tone(10_000.0)
        // 10 ms at 48 kHz stereo is 960 interleaved samples.
        VideoAudio.config = VideoAudioConfig(mediaId = "video", boost = 2f, delayMs = 10)
        // With the delay, the output runs 960 samples longer than the input: 960 zeros come first,
        // then the doubled tone. A peak of 10,000 becomes 20,000, which still fits in 16 bits.
        val output = process(input, end = true)
        assertEquals(input.size + 960, output.size)
        assertTrue(output.take(960).all { it == 0.toShort() })
        assertArrayEquals(ShortArray(input.size) { (input[it] * 2).toShort() }, output.copyOfRange(960, output.size))
    }
}
