/*
 * Tests that CaptionDocumentParser.parse turns json3, xml and vtt bodies into cues with
 * millisecond times, plain text and per-word timing and text ranges, and that it returns null for
 * bodies it cannot use. Each test calls parse with a video id, a language, a boolean flag, a
 * format name and a body, then checks fields of the returned cues.
 */
package com.melvenix.android.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionDocumentParserTest {
    private final CaptionDocumentParser parser = new CaptionDocumentParser();

    @Test
    public void json3CuesCarryWordTimesFromOffsets() {
        // The first event runs 1000 to 4000 ms but the second starts at 2500, and its words sit at
        // offsets 0 and 400; the second event has no offsets.
        String body = "{\"events\":["
                + "{\"tStartMs\":1000,\"dDurationMs\":3000,\"segs\":[{\"utf8\":\"hello\",\"tOffsetMs\":0},"
                + "{\"utf8\":\" world\",\"tOffsetMs\":400}]},"
                + "{\"tStartMs\":2500,\"dDurationMs\":1000,\"segs\":[{\"utf8\":\"again\"}]}]}";
        CaptionDocument document = parser.parse("vid", "en", true, "json3", body);
        List<CaptionDocument.CaptionCue> cues = document.cues();
        assertEquals(2, cues.size());
        CaptionDocument.CaptionCue first = cues.get(0);
        assertEquals("hello world", first.text());
        assertEquals(2500, first.endMs()); // clipped to the next event's start
        assertEquals(2, first.words().size());
        CaptionDocument.CaptionWord world = first.words().get(1);
        // The second word starts at the event start plus its offset, 1000 + 400 = 1400, and ends
        // at the cue's clipped end of 2500.
        assertEquals(1400, world.startMs());
        assertEquals(2500, world.endMs());
        // textStart and textEnd index into the cue text and leave out the leading space of "
        // world".
        assertEquals("world", first.text().substring(world.textStart(), world.textEnd()));
        assertEquals(0, first.words().get(0).textStart());
        // The first word ends where the next word starts, at 1400.
        assertEquals(1400, first.words().get(0).endMs());
    }

    @Test
    public void xmlReadsClassicSecondsAndMillisecondParagraphs() {
        CaptionDocument classic = parser.parse("vid", "en", false, "xml",
                "<transcript><text start=\"1.5\" dur=\"2\">one &amp; two</text></transcript>");
        // Classic start and dur are in seconds: 1.5 becomes 1500 ms and 1.5 + 2 becomes 3500 ms.
        assertEquals(1500, classic.cues().get(0).startMs());
        assertEquals(3500, classic.cues().get(0).endMs());
        // The &amp; entity is decoded in the cue text.
        assertEquals("one & two", classic.cues().get(0).text());

        CaptionDocument paragraphs = parser.parse("vid", "en", false, "xml",
                "<timedtext><body><p t=\"200\" d=\"800\">first <s>part</s></p><p t=\"1000\">next</p></body></timedtext>");
        assertEquals(2, paragraphs.cues().size());
        // Child tags such as s are dropped and their text kept.
        assertEquals("first part", paragraphs.cues().get(0).text());
        // The first paragraph ends at 200 + 800 = 1000; the second has no d and is expected to end
        // at 2200, 1200 ms after its start.
        assertEquals(1000, paragraphs.cues().get(0).endMs());
        assertEquals(2200, paragraphs.cues().get(1).endMs());
    }

    @Test
    public void vttReadsTimesWithAndWithoutHours() {
        // Mixes CRLF and LF line ends, times with and without hours, and a third cue that ends
        // before it starts.
        String body = "WEBVTT\r\n\r\n00:01.000 --> 00:02.500\r\n<c>Hi</c> there\r\n\r\n"
                + "01:00:00.000 --> 01:00:01.000\nlate\n\n00:05.000 --> 00:04.000\nbackwards\n";
        CaptionDocument document = parser.parse("vid", "en", false, "vtt", body);
        // The backwards cue from 5 s to 4 s is dropped, leaving two.
        assertEquals(2, document.cues().size());
        assertEquals("Hi there", document.cues().get(0).text());
        assertEquals(1000, document.cues().get(0).startMs());
        assertEquals(2500, document.cues().get(0).endMs());
        // With hours, 01:00:00.000 reads as 3,600,000 ms.
        assertEquals(3_600_000, document.cues().get(1).startMs());
    }

    @Test
    public void unusableBodiesGiveNull() {
        // An empty events list, text that is not JSON, and a null format each give null rather
        // than an empty document.
        assertNull(parser.parse("vid", "en", false, "json3", "{\"events\":[]}"));
        assertNull(parser.parse("vid", "en", false, "json3", "not json"));
        assertNull(parser.parse("vid", "en", false, null, "WEBVTT"));
    }
}
