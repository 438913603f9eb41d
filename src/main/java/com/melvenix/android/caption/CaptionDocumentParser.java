/*
 * Turns a caption payload in one of three formats into a CaptionDocument whose cues are sorted by
 * start time, or returns null. parse picks a per-format parser from the format string. Each parser
 * stops after 10,000 cues and drops any cue whose cleaned text is blank or longer than 600
 * characters. Only the JSON3 path records per-word timings: it maps each timed segment's character
 * range through the sanitizer's offsets, so word ranges point into the cleaned text. XML and VTT
 * cues carry empty word lists, and any exception during parsing becomes a null result.
 */
package com.melvenix.android.caption;

import com.melvenix.android.punctuation.SourceTokenTimeline;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Bounded parser for YouTube JSON3, XML, and WebVTT caption payloads. */
public final class CaptionDocumentParser {
    /**
     * Both caps apply per document: the cue count stops each parser's loop, and the text length
     * rejects single cues after cleaning.
     */
    private static final int MAX_CUES = 10_000, MAX_TEXT_LENGTH = 600;
    /**
     * Group 3 is the whole end timestamp with its optional hour, while group 2 is the start
     * timestamp without its hour part.
     */
    private static final Pattern VTT_TIMES =
            Pattern.compile("(\\d{1,2}:)?(\\d{2}:\\d{2}\\.\\d{3})\\s+-->\\s+((\\d{1,2}:)?\\d{2}:\\d{2}\\.\\d{3})");

    /** Parses a caption payload without throwing; returns null when no usable cue is found. */
    public CaptionDocument parse(String videoId, String language, boolean automatic, String format, String body) {
        // Inputs longer than 1,500,000 characters are rejected before any parsing work.
        if (body == null || body.length() > 1_500_000 || body.isBlank()) return null;
        try {
            // A null format makes this switch throw, and the catch below turns that into null like
            // any other parse failure.
            List<CaptionDocument.CaptionCue> cues = switch (format) {
                case "json3" -> parseJson3(body, language);
                case "xml" -> parseXml(body);
                case "vtt" -> parseVtt(body);
                default -> Collections.emptyList();
            };
            // Returning here on an empty list also keeps the sort below away from the immutable
            // Collections.emptyList result.
            if (cues.isEmpty()) return null;
            // Sorting by start is required because CaptionPresentationModel.currentCue
            // binary-searches the cues by startMs.
            cues.sort(Comparator.comparingLong(CaptionDocument.CaptionCue::startMs));
            return new CaptionDocument(videoId, language, automatic, format, cues);
        } catch (Exception ignored) {
            return null;
        }
    }

    private List<CaptionDocument.CaptionCue> parseJson3(String body, String language) throws Exception {
        JSONObject root = new JSONObject(body);
        JSONArray events = root.optJSONArray("events");
        if (events == null) return Collections.emptyList();
        List<CaptionDocument.CaptionCue> cues = new ArrayList<>();
        for (int i = 0; i < events.length() && cues.size() < MAX_CUES; i++) {
            JSONObject event = events.optJSONObject(i);
            JSONArray segs = event == null ? null : event.optJSONArray("segs");
            // Events without segs or without a non-negative tStartMs, such as bare window or style
            // events, contribute no cue.
            long start = event == null ? -1L : event.optLong("tStartMs", -1L);
            if (segs == null || start < 0L) continue;
            // A missing duration defaults to 1200 ms, and anything below 1 is raised to 1.
            long duration = Math.max(1L, event.optLong("dDurationMs", 1200L));
            long end = start + duration;
            // The end is clipped to the first later event whose start exceeds this one; events
            // with equal or earlier starts are passed over. For example, start 1000 with duration
            // 3000 and a next start of 2500 gives an end of 2500.
            for (int next = i + 1; next < events.length(); next++) {
                JSONObject following = events.optJSONObject(next);
                long nextStart = following == null ? -1L : following.optLong("tStartMs", -1L);
                if (nextStart > start) {
                    end = Math.min(end, nextStart);
                    break;
                }
            }
            StringBuilder text = new StringBuilder();
            List<RawWord> rawWords = new ArrayList<>();
            for (int segmentIndex = 0; segmentIndex < segs.length(); segmentIndex++) {
                JSONObject segment = segs.optJSONObject(segmentIndex);
                if (segment == null) continue;
                String segmentText = segment.optString("utf8", "");
                // The segment's position is taken before appending, so word offsets index the raw
                // concatenated text rather than the sanitized text.
                int segmentStart = text.length();
                text.append(segmentText);
                long offset = segment.optLong("tOffsetMs", -1L);
                // A segment becomes a timed word only when it has its own offset and the timeline
                // treats it as one lexical unit for the language.
                if (offset >= 0L
                        && SourceTokenTimeline.isSingleLexicalUnit(segmentText, language)) {
                    // Surrounding whitespace is trimmed from the range, so a segment " hello"
                    // appended at position 5 yields the range 6 to 11.
                    int startTrim = 0;
                    while (startTrim < segmentText.length()
                            && Character.isWhitespace(segmentText.charAt(startTrim))) startTrim++;
                    int endTrim = segmentText.length();
                    while (endTrim > startTrim
                            && Character.isWhitespace(segmentText.charAt(endTrim - 1))) endTrim--;
                    rawWords.add(new RawWord(start + offset, segmentStart + startTrim,
                            segmentStart + endTrim));
                }
            }
            SubtitleTextSanitizer.Result sanitized =
                    SubtitleTextSanitizer.cleanWithOffsets(text.toString());
            String cleanText = sanitized.text();
            // Rejected cues are skipped without being counted toward MAX_CUES.
            if (cleanText.isBlank() || cleanText.length() > MAX_TEXT_LENGTH) continue;
            List<CaptionDocument.CaptionWord> words = new ArrayList<>();
            for (int index = 0; index < rawWords.size(); index++) {
                RawWord raw = rawWords.get(index);
                // Each word ends where the next timed word starts, capped at the cue end, and the
                // last word ends at the cue end. For example, words at 1000 and 1400 in a cue
                // ending at 2000 get the spans 1000–1400 and 1400–2000.
                long wordEnd = Math.min(end, index + 1 < rawWords.size()
                        ? rawWords.get(index + 1).startMs() : end);
                // Words whose offset places them at or past their own end are dropped, for example
                // when the offset lies beyond the clipped cue end.
                if (raw.startMs() < start || raw.startMs() >= wordEnd
                        || raw.textStart() < 0 || raw.textEnd() > text.length()) continue;
                // The raw range is translated into sanitized-text offsets, and a null mapping
                // drops that word while keeping the cue.
                SubtitleTextSanitizer.Range sanitizedRange = sanitized.mapUnchangedRange(
                        raw.textStart(), raw.textEnd());
                if (sanitizedRange == null) continue;
                words.add(new CaptionDocument.CaptionWord(raw.startMs(), wordEnd,
                        sanitizedRange.start(), sanitizedRange.end()));
            }
            cues.add(new CaptionDocument.CaptionCue(start, Math.max(start + 1, end), cleanText, words));
        }
        return cues;
    }

    /**
     * Accepts both classic <text start dur> elements with times in seconds and <p t d> elements
     * with times in milliseconds.
     */
    private List<CaptionDocument.CaptionCue> parseXml(String body) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(body));
        List<CaptionDocument.CaptionCue> cues = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_DOCUMENT && cues.size() < MAX_CUES) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tag = parser.getName();
            if (!"text".equals(tag) && !"p".equals(tag)) continue;
            boolean classic = "text".equals(tag);
            // Classic seconds are scaled and truncated, so "1.5" becomes 1500. A missing start
            // becomes -1000 or -1, and either value fails the start >= 0 check below.
            long start = classic ? (long) (parseDouble(parser.getAttributeValue(null, "start"), -1) * 1000)
                    : parseLong(parser.getAttributeValue(null, "t"), -1);
            // A missing duration defaults to 1.2 seconds or 1200 ms.
            long duration = classic ? (long) (parseDouble(parser.getAttributeValue(null, "dur"), 1.2) * 1000)
                    : parseLong(parser.getAttributeValue(null, "d"), 1200);
            StringBuilder text = new StringBuilder();
            // Depth tracking collects text from nested children such as <s> spans and stops at the
            // matching end tag. The outer loop then resumes after that tag.
            int depth = 1;
            while (depth > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) depth++;
                else if (parser.getEventType() == XmlPullParser.END_TAG) depth--;
                else if (parser.getEventType() == XmlPullParser.TEXT) text.append(parser.getText());
            }
            // Whitespace runs, including newlines, collapse to single spaces after sanitizing.
            String cleanText = SubtitleTextSanitizer.clean(text.toString()).replaceAll("\\s+", " ").trim();
            if (start >= 0 && !cleanText.isEmpty() && cleanText.length() <= MAX_TEXT_LENGTH)
                cues.add(new CaptionDocument.CaptionCue(start, start + Math.max(1, duration), cleanText,
                        Collections.emptyList()));
        }
        return cues;
    }

    private List<CaptionDocument.CaptionCue> parseVtt(String body) {
        List<CaptionDocument.CaptionCue> cues = new ArrayList<>();
        // Removing carriage returns lets CRLF files split the same way as LF files.
        String[] lines = body.replace("\r", "").split("\n");
        for (int i = 0; i < lines.length && cues.size() < MAX_CUES; i++) {
            Matcher matcher = VTT_TIMES.matcher(lines[i]);
            // Lines without a timing arrow, such as the WEBVTT header, NOTE blocks, cue
            // identifiers and orphan text, are skipped.
            if (!matcher.find()) continue;
            // The start is taken from the text before the arrow so that its optional hour is kept,
            // which group 2 would omit.
            long start = vttTime(matcher.group(0).split("-->")[0].trim());
            long end = vttTime(matcher.group(3));
            StringBuilder text = new StringBuilder();
            // This inner loop advances the shared index through the cue's text up to the blank
            // line, and the outer increment then steps past that blank line.
            while (++i < lines.length && !lines[i].isBlank()) {
                // Inline markup such as voice tags or timestamp tags is removed before the lines
                // are joined.
                String line = lines[i].replaceAll("<[^>]*>", "").trim();
                if (!line.isEmpty()) {
                    if (text.length() > 0) text.append('\n');
                    text.append(line);
                }
            }
            String cleanText = SubtitleTextSanitizer.clean(text.toString())
                    .replaceAll("\\s+", " ").trim();
            // Cues with an unparsable time or with an end not after their start are dropped.
            if (start >= 0 && end > start && !cleanText.isEmpty() && cleanText.length() <= MAX_TEXT_LENGTH)
                cues.add(new CaptionDocument.CaptionCue(start, end, cleanText, Collections.emptyList()));
        }
        return cues;
    }

    /**
     * Folds the colon-separated parts as base-60 values. For example, "01:02:03.500" gives
     * (1·60+2)·60+3.5 = 3723.5 s, which rounds to 3723500 ms; malformed input yields -1.
     */
    private static long vttTime(String timestamp) {
        try {
            double seconds = 0;
            for (String part : timestamp.split(":")) seconds = seconds * 60 + Double.parseDouble(part);
            return Math.round(seconds * 1000);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Null or malformed text returns the fallback, because both NumberFormatException and
     * NullPointerException are caught.
     */
    private static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double parseDouble(String text, double fallback) {
        try {
            return Double.parseDouble(text);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The offsets index the unsanitized concatenated cue text, and startMs is already absolute,
     * meaning event start plus segment offset.
     */
    private record RawWord(long startMs, int textStart, int textEnd) {
    }
}
