/*
 * Calls RestartChannelHandler, built from a kind number and a target, and checks the effect on
 * that target. Several kinds feed player events and metrics into listeners, kinds 1 and 2 route
 * timed cues, and kind 0 covers the remaining entry points. Every call gets a fresh handler, so
 * the tests share no state.
 */
package app.channel

import analytics.EventContext
import analytics.MetricsCollector
import android.view.View
import android.widget.TextView
import engine.DecoderCounts
import engine.PlaybackSnapshot
import engine.SharedComponent
import extractor.TrackEntry
import extractor.TrackReader
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import keyboard.KeyResponseHandler
import media.CodecInfo
import player.DeviceDetails
import player.PlaybackError
import player.PlaybackSettings
import player.PlayerListener
import player.TrackFormat
import player.TrackInfo
import render.CueRenderer
import seek.StreamInfo
import source.LoadData
import source.LoadInfo
import subtitle.SubtitleOutput
import subtitle.TimedCues
import text.Captions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The player and key-channel callbacks, picked by kind and target. */
@RunWith(RobolectricTestRunner::class)
class RestartChannelHandlerTest {

    @Test
    fun playerEventsReachTheListener() {
        val seen = ArrayList<Any?>()
        val listener = object : PlayerListener {
            override fun onTrackInfo(trackInfo: TrackInfo) { seen += trackInfo }
            override fun onDeviceDetails(deviceDetails: DeviceDetails) { seen += deviceDetails }
            override fun onCaptions(captions: Captions) { seen += captions }
            override fun onPlaybackSettings(settings: PlaybackSettings) { seen += settings }
            override fun onCaptionList(captions: List<*>) { seen.add(captions) }
        }
        val selected = TrackInfo()
        val targets = listOf(TrackInfo(), DeviceDetails(), Captions(), PlaybackSnapshot(PlaybackSnapshot.Selection(selected)),
            PlaybackSettings(), listOf(Captions()))
        // Kinds run 6 through 11 in target order; in this constructor form the EventContext comes
        // first and the kind comes last.
        targets.forEachIndexed { index, target -> RestartChannelHandler(EventContext(), target, 6 + index).applyTo(listener) }
        // Kind 9 hands the listener the TrackInfo held in the snapshot's selection, not the
        // snapshot, so the fourth expected entry is selected; kind 11 passes the caption list as
        // one element.
        assertEquals(targets.take(3) + selected + targets.drop(4), seen)
    }

    @Test
    fun metricsAddUpAndRecordErrors() {
        val collector = MetricsCollector()
        val counts = RestartChannelHandler(12, DecoderCounts(2, 30))
        // Applying the same counts twice doubles both totals, so 2 and 30 become 4 and 60; each
        // call adds rather than replaces.
        counts.applyTo(collector)
        counts.applyTo(collector)
        assertEquals(listOf(4L, 60L), listOf(collector.droppedFrames, collector.playedFrames))

        val error = PlaybackError()
        RestartChannelHandler(13, error).applyTo(collector)
        assertSame(error, collector.pendingError)

        // With a null payload the call still needs a collector; any other listener type ends in
        // ClassCastException.
        RestartChannelHandler(EventContext(), null, 5L).applyTo(collector)
        assertThrows(ClassCastException::class.java) { RestartChannelHandler(EventContext(), null, 5L).applyTo(Any()) }

        RestartChannelHandler(EventContext(), LoadInfo(), LoadData(4), IOException(), false).applyTo(collector)
        // The expected 4 is the value given to LoadData.
        assertEquals(4, collector.ioErrorType)
    }

    @Test
    fun subtitleSamplesAreKeptAndWrittenFromTheStartTime() {
        val written = ByteArrayOutputStream()
        val output = SubtitleOutput(1_000L, written)
        // The first sample starts at 500, before the output's start time of 1000, so it is kept in
        // samples but none of it is written.
        RestartChannelHandler(2, output).accept(TimedCues(500L, listOf("early"), 100L))
        RestartChannelHandler(2, output).accept(TimedCues(1_000L, listOf("first", "second"), 200L))
        assertEquals(listOf(500L, 1_000L), output.samples.map { it.startTimeUs })
        val sample = DataInputStream(written.toByteArray().inputStream())
        // Only the second sample's bytes follow, in the layout SampleEncoder writes: duration 200,
        // count 2, both texts, then end of stream.
        assertEquals(200L, sample.readLong())
        assertEquals(listOf("first", "second"), List(sample.readInt()) { sample.readUTF() })
        assertEquals(-1, sample.read())

        val unset = ByteArrayOutputStream()
        // A start time of Long.MIN_VALUE + 1 lies below a cue at 0, so that cue is written.
        RestartChannelHandler(2, SubtitleOutput(-9223372036854775807L, unset)).accept(TimedCues(0L, listOf("any"), 1L))
        assertTrue(unset.size() > 0)

        val cues = TimedCues(0L, listOf("shown"), 1L)
        var rendered: TimedCues? = null
        RestartChannelHandler(1, object : CueRenderer {
            override fun onTimedCues(cues: TimedCues) { rendered = cues }
        }).accept(cues)
        // Kind 1 passes the very same TimedCues object to the renderer.
        assertSame(cues, rendered)
    }

    @Test
    fun applyReturnsTheTrackEntryForATrackReader() {
        val entry = TrackEntry()
        assertSame(entry, RestartChannelHandler(0, TrackReader()).apply(entry))
        // The target is cast to TrackReader, so any other target fails.
        assertThrows(ClassCastException::class.java) { RestartChannelHandler(0, Any()).apply(entry) }
    }

    @Test
    fun scoreNeedsAMatchingTypeAndSupport() {
        val hevc = TrackFormat("video/hevc")
        val dolbyVision = TrackFormat("video/dolby-vision")
        fun score(format: TrackFormat, codec: CodecInfo) = RestartChannelHandler(0, format).score(codec)
        // Score is 1 or 0 here. A listed supported type alone is not enough, as the avc codec
        // listing hevc shows; a dolby-vision format scores on an hevc codec only when that codec
        // also lists dolby-vision.
        assertEquals(1, score(hevc, CodecInfo("video/hevc", setOf("video/hevc"))))
        assertEquals(1, score(dolbyVision, CodecInfo("video/hevc", setOf("video/hevc", "video/dolby-vision"))))
        assertEquals(0, score(dolbyVision, CodecInfo("video/hevc", setOf("video/hevc"))))
        assertEquals(0, score(hevc, CodecInfo("video/avc", setOf("video/avc", "video/hevc"))))
    }

    @Test
    fun targetTimeIsAClampedSampleIndex() {
        val converter = RestartChannelHandler(0, StreamInfo(48_000, 100_000L))
        // A sample rate of 48000 times 1.5 s gives 72000; negative times clamp to 0, and times
        // past the end clamp to the last index, 100000 minus 1.
        assertEquals(listOf(72_000L, 0L, 99_999L), listOf(1_500_000L, -10L, 10_000_000L).map { converter.targetTime(it) })
    }

    @Test
    fun matchesViewsOfTheTargetClasses() {
        val context = RuntimeEnvironment.getApplication()
        val textViews = RestartChannelHandler(0, arrayOf<Class<*>>(TextView::class.java))
        assertEquals(listOf(true, false), listOf(textViews.matches(TextView(context)), textViews.matches(View(context))))
        // An empty class list matches no view.
        assertEquals(false, RestartChannelHandler(0, arrayOf<Class<*>>()).matches(View(context)))
    }

    @Test
    fun replyPassesHandledToTheKeyHandler() {
        val answers = ArrayList<Boolean>()
        val keys = RestartChannelHandler(0, RestartChannelHandler(0, object : KeyResponseHandler {
            override fun onResponse(handled: Boolean) { answers += handled }
        }))
        // Only a JSON true for handled answers true; a null reply, a missing key and a non-boolean
        // string all answer false.
        for (reply in listOf(JSONObject("{\"handled\": true}"), null, JSONObject(), JSONObject("{\"handled\": \"maybe\"}"))) {
            keys.reply(reply)
        }
        assertEquals(listOf(true, false, false, false), answers)
    }

    @Test
    fun getReturnsTheSharedComponent() {
        val component = SharedComponent()
        // get returns the component itself.
        assertSame(component, RestartChannelHandler(0, component).get())
    }
}
