/*
 * Prepares bounded audio windows for speech recognition and maps the recognised words back onto
 * caption cues. Each plan method picks cues, joins their text into one transcript and records a
 * Piece for each cue. A Piece holds the cue's transcript range and where that slice starts in the
 * cue text. One plan method centres the window on a playback time and takes whole cues. The other
 * uses a fixed start and length, takes estimated parts of cues and caps the transcript at a UTF-8
 * byte budget. project must get the Plan made for the same document, because it converts
 * transcript offsets and window-relative seconds through that plan's pieces and start time.
 */
package com.melvenix.android.caption.asr;

import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.caption.CaptionDocument.CaptionCue;
import com.melvenix.android.caption.CaptionDocument.CaptionWord;

import java.lang.Character.UnicodeScript;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Selects a bounded, contiguous audio window and projects ASR words back to the original text. */
public final class AcousticCaptionWindow {
    /**
     * Anchors the window on the first non-blank cue in list order that ends later than 1.5 s
     * before the playback position and starts no later than 4 s after it; null, non-finite or
     * negative input gives null.
     */
    public Plan plan(
            CaptionDocument document, double currentTimeSeconds) {
        if (document == null
                || !Double.isFinite(currentTimeSeconds)
                || currentTimeSeconds < 0) {
            return null;
        }
        var cues = document.cues();
        long currentMs = (long) (currentTimeSeconds * 1000.0);
        int first = -1;
        for (int index = 0; index < cues.size(); index++) {
            CaptionCue cue = cues.get(index);
            if (cue.endMs() > currentMs - 1_500
                    && cue.startMs() <= currentMs + 4_000
                    && !cue.text().isBlank()) {
                first = index;
                break;
            }
        }
        if (first < 0) {
            return null;
        }
        StringBuilder transcript = new StringBuilder();
        List<Piece> pieces = new ArrayList<>();
        // The window opens 250 ms before the anchor cue, clamped at zero: an anchor at 10_000
        // gives 9_750.
        long startMs = Math.max(0, cues.get(first).startMs() - 250);
        long endMs = startMs;
        for (int index = first; index < cues.size(); index++) {
            CaptionCue cue = cues.get(index);
            // Any one of these limits ends collection: a start more than 16.5 s or an end more
            // than 18.5 s after the window start, 26 pieces, or more than 1_800 chars counting
            // this cue's text. They are checked before the skip test, so a cue that would be
            // skipped can still end the loop.
            if (cue.startMs() - startMs > 16_500
                    || cue.endMs() - startMs > 18_500
                    || pieces.size() >= 26
                    || transcript.length() + cue.text().length() > 1_800) {
                break;
            }
            // A cue starting before the window start can appear only when cues are out of time
            // order; such cues, cues with no duration and blank cues are skipped while later ones
            // are still checked.
            if (cue.startMs() < startMs
                    || cue.endMs() <= cue.startMs()
                    || cue.text().isBlank()) {
                continue;
            }
            if (transcript.length() > 0) {
                transcript.append(' ');
            }
            int cueStart = transcript.length();
            transcript.append(cue.text());
            // The whole cue text is used, so cueTextStart is 0, and the range leaves out the
            // separating space.
            pieces.add(new Piece(index, cueStart, transcript.length(), 0));
            // The end is the latest included cue end plus 250 ms: an end at 14_000 gives 14_250, a
            // 4_500 ms span from 9_750.
            endMs = Math.max(endMs, cue.endMs() + 250);
        }
        // A span under 3 s or over 19.5 s gives no plan.
        if (pieces.isEmpty()
                || endMs - startMs < 3_000
                || endMs - startMs > 19_500) {
            return null;
        }
        return new Plan(startMs, endMs, transcript.toString(), pieces);
    }

    /**
     * Selects the cue text overlapping a window with a fixed start. The end may
     * be clipped where the transcript reaches its UTF-8 size limit.
     */
    public Plan plan(
            CaptionDocument document,
            long startMs,
            long durationMs) {
        // Durations must lie within 3_000–29_500 ms and the start must not be negative.
        if (document == null
                || startMs < 0
                || durationMs < 3_000
                || durationMs > 29_500) {
            return null;
        }
        long endMs = startMs + durationMs;
        StringBuilder transcript = new StringBuilder();
        List<Piece> pieces = new ArrayList<>();
        int utf8Bytes = 0;
        // Each overlapping cue gives the part of its text estimated to fall inside the window,
        // assuming its characters are spread evenly over the cue's time.
        for (int index = 0; index < document.cues().size(); index++) {
            CaptionCue cue = document.cues().get(index);
            if (cue.endMs() <= startMs
                    || cue.startMs() >= endMs
                    || cue.endMs() <= cue.startMs()
                    || cue.text().isBlank()) {
                continue;
            }
            String text = cue.text();
            long cueDurationMs = cue.endMs() - cue.startMs();
            // E.g. text length 40, cue 10_000–14_000, window 12_000–20_000: the start offset is 40
            // × 2_000 / 4_000 = 20, and the window end lies past the cue, so the end offset is 40,
            // giving the second half of the text.
            int textStart = offsetForTime(
                    text, startMs, cue.startMs(), cueDurationMs, false);
            int endOffset = offsetForTime(
                    text, endMs, cue.startMs(), cueDurationMs, true);
            if (endOffset <= textStart) {
                continue;
            }
            String sourceText = text.substring(textStart, endOffset);
            if (sourceText.isBlank()) {
                continue;
            }
            String separator = separator(transcript, sourceText);
            int separatorBytes = separator.getBytes(StandardCharsets.UTF_8).length;
            // The budget is 420 UTF-8 bytes in all. With under 6 bytes left, the cue is dropped
            // and the window end moves back to its start, but never before the window start, so
            // the audio does not run on past the text.
            int remainingBytes = 420 - utf8Bytes - separatorBytes;
            if (remainingBytes < 6) {
                endMs = Math.min(endMs, Math.max(startMs, cue.startMs()));
                break;
            }
            int includedLength = fittingPrefix(sourceText, remainingBytes);
            // Zero means not even the first code point fits; the loop stops and leaves the end as
            // it is.
            if (includedLength == 0) {
                break;
            }
            transcript.append(separator);
            int transcriptStart = transcript.length();
            transcript.append(sourceText, 0, includedLength);
            utf8Bytes += separatorBytes
                    + sourceText.substring(0, includedLength)
                            .getBytes(StandardCharsets.UTF_8).length;
            // Recording textStart as cueTextStart lets project turn transcript offsets into
            // offsets in the cue text.
            pieces.add(new Piece(
                    index, transcriptStart, transcript.length(), textStart));
            if (includedLength < sourceText.length()) {
                // When the slice was cut short, the end moves to the estimated time of the cut:
                // length 40, duration 4_000, textStart 20 and 10 chars kept give 10_000 + 30 ×
                // 4_000 / 40 = 13_000.
                endMs = Math.min(
                        endMs,
                        cue.startMs()
                                + Math.round(
                                        (double) ((textStart + includedLength)
                                                * cueDurationMs)
                                                / text.length()));
                break;
            }
            // With at most 5 bytes left, the loop stops and the end is clipped to this cue's end.
            if (utf8Bytes >= 415) {
                endMs = Math.min(endMs, cue.endMs());
                break;
            }
        }
        // Clipping can shrink the span below 3 s, which gives no plan.
        if (pieces.isEmpty() || endMs - startMs < 3_000) return null;
        return new Plan(startMs, endMs, transcript.toString(), pieces);
    }

    /**
     * Converts a time into a char offset in proportion to the cue's time, rounding down for a
     * window start and up for a window end. A low surrogate position steps back one so a pair is
     * not split. Times at or before the cue start give 0, and times at or after its end give the
     * full length.
     */
    private static int offsetForTime(
            String text,
            long targetMs,
            long segmentStartMs,
            long segmentDurationMs,
            boolean ceiling) {
        if (targetMs <= segmentStartMs) {
            return 0;
        }
        if (targetMs >= segmentStartMs + segmentDurationMs) {
            return text.length();
        }
        double exact = (double) (text.length() * (targetMs - segmentStartMs))
                / segmentDurationMs;
        int offset = (int) (ceiling ? Math.ceil(exact) : Math.floor(exact));
        if (offset > 0
                && offset < text.length()
                && Character.isLowSurrogate(text.charAt(offset))) {
            offset--;
        }
        return Math.max(0, Math.min(text.length(), offset));
    }

    /**
     * Returns the length in chars of the longest prefix made of whole code points whose UTF-8 size
     * fits the budget: "aé" with a budget of 2 returns 1, since é needs 2 bytes.
     */
    private static int fittingPrefix(String text, int utf8Bytes) {
        int offset = 0;
        int used = 0;
        while (offset < text.length()) {
            int codePoint = text.codePointAt(offset);
            int next = offset + Character.charCount(codePoint);
            int bytes = new String(Character.toChars(codePoint))
                    .getBytes(StandardCharsets.UTF_8).length;
            if (used + bytes > utf8Bytes) {
                break;
            }
            used += bytes;
            offset = next;
        }
        return offset;
    }

    /**
     * Joins two Han, Hiragana, Katakana or Hangul code points with no space and everything else
     * with one space; addition must not be empty, since codePointAt(0) is read.
     */
    private static String separator(StringBuilder transcript, String addition) {
        if (transcript.length() == 0) {
            return "";
        }
        int previous = transcript.codePointBefore(transcript.length());
        int next = addition.codePointAt(0);
        return cjk(previous) && cjk(next) ? "" : " ";
    }

    private static boolean cjk(int codePoint) {
        var script = UnicodeScript.of(codePoint);
        return script == UnicodeScript.HAN
                || script == UnicodeScript.HIRAGANA
                || script == UnicodeScript.KATAKANA
                || script == UnicodeScript.HANGUL;
    }

    /**
     * Returns null for missing arguments, for a response that does not parse or has no "words"
     * array, and for an array with no entries or more than 220.
     */
    public CaptionDocument project(
            CaptionDocument document,
            Plan plan,
            String providerResponse) {
        if (document == null || plan == null || providerResponse == null) {
            return null;
        }
        JSONArray words;
        try {
            JSONObject root = new JSONObject(providerResponse);
            words = root.getJSONArray("words");
        } catch (Exception ignored) {
            return null;
        }
        if (words.length() == 0 || words.length() > 220) {
            return null;
        }
        List<List<CaptionWord>> pending = new ArrayList<>();
        for (int index = 0; index < document.cues().size(); index++) {
            pending.add(new ArrayList<>());
        }
        for (int index = 0; index < words.length(); index++) {
            JSONObject word = words.optJSONObject(index);
            // org.json's isNull is also true for a missing key, so words without both times are
            // dropped.
            if (word == null || word.isNull("start") || word.isNull("end")) {
                continue;
            }
            int textStart = word.optInt("startOffset", -1);
            int textEnd = word.optInt("endOffset", -1);
            double start = word.optDouble("start", Double.NaN);
            double end = word.optDouble("end", Double.NaN);
            // Offsets are a half-open char range in the plan transcript; times are seconds from
            // the window start, and the end may pass the window length by up to 30 ms.
            if (textStart < 0 || textEnd <= textStart
                    || textEnd > plan.transcript().length()
                    || !Double.isFinite(start)
                    || !Double.isFinite(end)
                    || start < 0
                    || end <= start
                    || end > plan.durationSeconds() + 0.03) {
                continue;
            }
            int matchingPieces = 0;
            for (Piece piece : plan.pieces()) {
                if (textStart < piece.textEnd()
                        && textEnd > piece.textStart()) {
                    matchingPieces++;
                }
            }
            String explicitGroup = word.optString("groupId", "");
            String groupId = explicitGroup;
            // A word spanning two or more pieces with no groupId of its own gets one built from
            // its offsets, so its parts in different cues share an id.
            if (matchingPieces > 1 && groupId.isEmpty()) {
                groupId = "cue-boundary:" + textStart + ":" + textEnd;
            }
            // The word is clipped to each piece it overlaps, so one recognised word can add a
            // CaptionWord to several cues.
            for (Piece piece : plan.pieces()) {
                int clippedStart = Math.max(textStart, piece.textStart());
                int clippedEnd = Math.min(textEnd, piece.textEnd());
                if (clippedStart >= clippedEnd) {
                    continue;
                }
                CaptionCue cue = document.cues().get(piece.cueIndex());
                long wordStart = plan.startMs()
                        + Math.round(start * 1000.0);
                long wordEnd = plan.startMs()
                        + Math.round(end * 1000.0);
                // A part is dropped if its start is more than 1.2 s outside the cue or its end is
                // more than 1.2 s before the cue start or 1.6 s after its end; other parts of the
                // same word are checked separately.
                if (wordStart < cue.startMs() - 1_200
                        || wordStart > cue.endMs() + 1_200
                        || wordEnd < cue.startMs() - 1_200
                        || wordEnd > cue.endMs() + 1_600) {
                    continue;
                }
                // Transcript offsets become cue-text offsets: for a piece at 50..90 with
                // cueTextStart 20, a word at 60..65 maps to 30..35.
                pending.get(piece.cueIndex()).add(new CaptionWord(
                        wordStart,
                        wordEnd,
                        clippedStart - piece.textStart() + piece.cueTextStart(),
                        clippedEnd - piece.textStart() + piece.cueTextStart(),
                        groupId.isEmpty() ? null : groupId));
            }
        }
        // If no word survived, no document is returned.
        if (pending.stream().noneMatch(cueWords -> !cueWords.isEmpty())) {
            return null;
        }
        // Every cue's word list is replaced, so cues outside the plan end up with no words and
        // their earlier words are discarded.
        List<CaptionCue> cues = new ArrayList<>();
        for (int index = 0; index < document.cues().size(); index++) {
            CaptionCue cue = document.cues().get(index);
            cues.add(new CaptionCue(
                    cue.startMs(),
                    cue.endMs(),
                    cue.text(),
                    pending.get(index)));
        }
        return new CaptionDocument(
                document.videoId(),
                document.languageCode(),
                true,
                document.format(),
                cues);
    }

    /**
     * textStart and textEnd bound the cue's slice in the transcript; cueTextStart is where that
     * slice begins in the cue text.
     */
    public record Piece(int cueIndex, int textStart, int textEnd, int cueTextStart) {}

    public record Plan(
            long startMs,
            long endMs,
            String transcript,
            List<Piece> pieces) {
        /**
         * Keeps an unmodifiable copy, so later changes to the caller's list do not reach the plan;
         * List.copyOf throws on null elements.
         */
        public Plan {
            pieces = List.copyOf(pieces);
        }

        public double startSeconds() {
            return startMs / 1000.0;
        }

        /**
         * project uses this as the upper bound for word end times.
         */
        public double durationSeconds() {
            return (endMs - startMs) / 1000.0;
        }
    }
}
