/*
 * Applies an equalizer, stereo widening, a volume boost and an optional delay to 16-bit PCM audio.
 * Each queued buffer reads the current EqSettings and VideoAudio config, and update rebuilds the
 * gain, width and Peak chain whenever the settings differ from the cached ones. Samples pass
 * through preamp gain, each Peak in order, mid/side widening for stereo, then boost and clamping,
 * and finally a ring-buffer delay line. Flush and reset clear the cached state, so filters and
 * delay start again from silence.
 */
package com.pelnotra.local

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

@UnstableApi
class EqualizerProcessor : BaseAudioProcessor() {
    /**
     * The settings the filters were built for; null forces a rebuild on the next buffer.
     */
    private var current: EqSettings? = null
    private var filters: Array<Peak> = emptyArray()
    private var gain = 1.0
    private var stereoWidth = 1.0

    private var delayMediaId = ""
    /**
     * Ring buffer of interleaved samples that holds the delay; when it is empty, no delay is
     * applied.
     */
    private var delayLine = ShortArray(0)
    private var delayCursor = 0

    /**
     * Only 16-bit PCM is handled; any other encoding gets NOT_SET, so the processor is bypassed.
     */
    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) {
            inputAudioFormat
        } else {
            AudioFormat.NOT_SET
        }

    override fun onFlush() {
        // Clearing the settings makes the next buffer rebuild the filters, and new Peak state
        // starts at zero.
        current = null
        delayLine.fill(0)
        delayCursor = 0
    }

    override fun onQueueEndOfStream() {
        if (delayLine.isEmpty()) {
            return
        }
        // Drains the samples still held in the delay line, oldest first, starting from the cursor.
        val output = replaceOutputBuffer(delayLine.size * Short.SIZE_BYTES)
        repeat(delayLine.size) { offset ->
            output.putShort(delayLine[(delayCursor + offset) % delayLine.size])
        }
        output.flip()
    }

    override fun onReset() {
        current = null
        filters = emptyArray()
        delayLine = ShortArray(0)
        delayMediaId = ""
        delayCursor = 0
    }

    private fun update(settings: EqSettings, channels: Int) {
        current = settings
        // Preamp is in dB, so a value of 6 gives 10^0.3, about 2.0 times.
        gain = 10.0.pow(settings.preamp / 20.0)
        stereoWidth = 1.0 + settings.surround * 0.8
        val sampleRate = inputAudioFormat.sampleRate
        filters = buildList {
            // Peaks at or above Nyquist are skipped; at 44100 Hz that limit is 22050 Hz.
            if (settings.bass > 0f && BASS_FREQUENCY < sampleRate / 2) {
                add(Peak(BASS_FREQUENCY, settings.bass * 9, sampleRate, channels))
            }
            eqFrequencies.forEachIndexed { index, frequency ->
                val band = settings.bands[index]
                if (band != 0f && frequency < sampleRate / 2) {
                    add(Peak(frequency, band, sampleRate, channels))
                }
            }
        }.toTypedArray()
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) {
            return
        }

        val output = replaceOutputBuffer(inputBuffer.remaining())
        val settings = AudioEffects.settings.value
        if (settings != current) {
            update(settings, inputAudioFormat.channelCount)
        }
        val video = VideoAudio.config
        val channels = inputAudioFormat.channelCount
        // Multiplying before dividing avoids integer truncation: 48000 Hz, 100 ms and 2 channels
        // give 9600 samples.
        val requestedSize = inputAudioFormat.sampleRate * video.delayMs / 1000 * channels
        // A new media item or a new size discards whatever audio was buffered.
        if (video.mediaId != delayMediaId || requestedSize != delayLine.size) {
            delayMediaId = video.mediaId
            delayLine = ShortArray(requestedSize)
            delayCursor = 0
        }
        val eq = settings.enabled && (filters.isNotEmpty() || gain != 1.0 || stereoWidth != 1.0)
        if (!eq && video.boost == 1f && delayLine.isEmpty()) {
            output.put(inputBuffer)
            output.flip()
            return
        }
        // Only whole frames are processed; a trailing partial frame is copied unchanged
        // afterwards.
        while (inputBuffer.remaining() >= channels * Short.SIZE_BYTES) {
            if (eq && channels == 2 && stereoWidth != 1.0) {
                val left = process(inputBuffer.short, 0)
                val right = process(inputBuffer.short, 1)
                val mid = (left + right) / 2.0
                // With width 1.8, left 1000 and right 0 give mid 500 and side 900, so the outputs
                // are 1400 and -400.
                val side = (left - right) / 2.0 * stereoWidth
                writeSample(video, output, mid + side)
                writeSample(video, output, mid - side)
            } else {
                repeat(channels) { channel ->
                    val sample = inputBuffer.short
                    writeSample(video, output, if (eq) process(sample, channel) else sample.toDouble())
                }
            }
        }
        output.put(inputBuffer)
        output.flip()
    }

    private fun writeSample(video: VideoAudioConfig, output: ByteBuffer, value: Double) {
        // Boost is applied after the equalizer, then the value is rounded and clamped to the
        // 16-bit range.
        val clamped = sample(value * video.boost)
        if (delayLine.isEmpty()) {
            output.putShort(clamped)
            return
        }
        // Each write returns the sample stored one full buffer earlier, so the first pass emits
        // zeros.
        output.putShort(delayLine[delayCursor])
        delayLine[delayCursor] = clamped
        delayCursor = (delayCursor + 1) % delayLine.size
    }

    private fun process(input: Short, channel: Int): Double {
        var value = input * gain
        filters.forEach { filter ->
            value = filter.process(value, channel)
        }
        return value
    }

    private fun sample(value: Double): Short = value.roundToInt().coerceIn(
        Short.MIN_VALUE.toInt(),
        Short.MAX_VALUE.toInt(),
    ).toShort()

    /**
     * Peaking biquad with a fixed Q of 1 and coefficients divided by a0, keeping separate state
     * per channel; the channel index must be below the count given here.
     */
    private class Peak(frequency: Int, gain: Float, sampleRate: Int, channels: Int) {
        private val b0: Double
        private val b1: Double
        private val b2: Double
        private val a2: Double
        private val z1 = DoubleArray(channels)
        private val z2 = DoubleArray(channels)

        init {
            val a = 10.0.pow(gain / 40.0)
            val angle = 2 * PI * frequency / sampleRate
            val alpha = sin(angle) / 2
            val scale = 1 / (1 + alpha / a)
            b0 = (1 + alpha * a) * scale
            b1 = -2 * cos(angle) * scale
            b2 = (1 - alpha * a) * scale
            a2 = (1 - alpha / a) * scale
        }

        fun process(input: Double, channel: Int): Double {
            // Transposed direct form II, where z1 and z2 carry the two delayed terms.
            val output = b0 * input + z1[channel]
            // For a peaking filter the a1 coefficient equals b1.
            z1[channel] = b1 * (input - output) + z2[channel]
            z2[channel] = b2 * input - a2 * output
            return output
        }
    }

    companion object {
        // Center frequency, in Hz, of the peak used for the bass control.
        private const val BASS_FREQUENCY = 85
    }
}
