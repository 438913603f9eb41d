/*
 * Regroups a caption document's cues into sentence-sized cues and keeps the video id, language,
 * generated flag and format. project first judges from punctuation density whether the text is
 * punctuated. If it is, splitWithinCue cuts cues at inner sentence or comma marks and
 * projectPunctuated merges the pieces until one ends a sentence. If not,
 * splitLongCueAtWordBoundaries cuts long cues at word breaks and projectWithoutPunctuation merges
 * pieces up to a per-language length. Both paths measure length with effectiveCharacterCount, time
 * their splits in splitAtCuts and merge with join, which re-bases word offsets onto the combined
 * text.
 */
package com.melvenix.android.punctuation;

import com.melvenix.android.caption.CaptionDocument;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Groups caption cues into natural sentences.
 *
 * <p>Timed words keep their original milliseconds. Boundaries inside a split cue interpolate by
 * text length and move to the start of the first timed word at or after the cut.</p>
 */
public final class NaturalSentenceCaptionProjector {
    /**
     * Effective characters (letters, digits and symbols, not spaces or punctuation) that a group
     * or cut needs before a comma-type mark may end it; strong endings need only 20.
     */
    private static final int MINIMUM_COMMA_EFFECTIVE_CHARACTERS = 40;

    /**
     * A run of marks counts once when measuring punctuation density, so "?!" or "..." is one
     * boundary.
     */
    private static final Pattern BOUNDARIES = Pattern.compile(
            "[,.!?;\uff0c\u3002\uff01\uff1f\uff1b\u2026\u060c\u3001\u1363\u104a]+");

    // Quote and bracket closers may follow the sentence terminator.
    private static final Pattern STRONG_END = Pattern.compile(
            "[.!?\u3002\uff01\uff1f\u061f\u104b\u1362\u0964\u0965\u0589\u06d4\u0f0d](?:[\"'”’）)\\]\u3011\u300d\u300f]*)\\s*$");
    /**
     * Semicolons, full-width ones included, end a group only under the comma rule, because the
     * strong ending pattern leaves them out.
     */
    private static final Pattern COMMA_END = Pattern.compile(
            "[,\uff0c\u060c\u3001\u1363\u104a;\uff1b](?:[\"'”’）)\\]]*)\\s*$");


    /**
     * A null document, or one with no cues, comes back as the same reference; otherwise a new
     * document is built around the projected cue list.
     */
    public CaptionDocument project(CaptionDocument document) {
        if (document == null || document.cues().isEmpty()) return document;
        List<CaptionDocument.CaptionCue> source = document.cues();
        boolean noSpace = noInterWordSpaces(document.languageCode());
        List<CaptionDocument.CaptionCue> projected = hasUsablePunctuation(source)
                ? projectPunctuated(source, document.languageCode(), noSpace)
                : projectWithoutPunctuation(source, document.languageCode(), noSpace);
        return new CaptionDocument(document.videoId(), document.languageCode(),
                document.generated(), document.format(), projected);
    }

    /**
     * Pieces accumulate until the running count reaches 20 and the latest piece ends a sentence,
     * or reaches 40 and it ends in a comma-type mark; the tail is kept even if short. For example,
     * pieces of 12 and 15 characters, the second ending in a period, close one group at 27.
     */
    private static List<CaptionDocument.CaptionCue> projectPunctuated(
            List<CaptionDocument.CaptionCue> source,
            String languageCode,
            boolean noSpace) {
        List<CaptionDocument.CaptionCue> output = new ArrayList<>();
        List<CaptionDocument.CaptionCue> current = new ArrayList<>();
        int currentLength = 0;
        for (CaptionDocument.CaptionCue cue : source) {
            for (CaptionDocument.CaptionCue piece : splitWithinCue(cue, languageCode)) {
                if (piece.text().isBlank()) continue;
                current.add(piece);
                currentLength += effectiveCharacterCount(piece.text());
                // Only the latest piece's ending is tested, so a period inside an earlier piece
                // never closes the group.
                boolean strong = currentLength >= 20 && hasStrongSentenceEnding(piece.text(), languageCode);
                boolean comma = currentLength >= MINIMUM_COMMA_EFFECTIVE_CHARACTERS && COMMA_END.matcher(piece.text()).find();
                if (strong || comma) {
                    output.add(join(current, noSpace));
                    current.clear();
                    currentLength = 0;
                }
            }
        }
        if (!current.isEmpty()) output.add(join(current, noSpace));
        return output;
    }

    /**
     * The length check runs before a piece is added, so a group takes pieces until it reaches the
     * target and then closes; with a target of 40 and pieces of 25, 25 and 10 characters, the
     * first group holds 50 and the 10 starts the next.
     */
    private static List<CaptionDocument.CaptionCue> projectWithoutPunctuation(
            List<CaptionDocument.CaptionCue> source,
            String languageCode,
            boolean noSpace) {
        // The same target also caps each piece cut from a long cue.
        int targetLength = sentenceLengthThreshold(languageCode);
        List<CaptionDocument.CaptionCue> output = new ArrayList<>();
        List<CaptionDocument.CaptionCue> current = new ArrayList<>();
        int currentLength = 0;
        for (CaptionDocument.CaptionCue cue : source) {
            for (CaptionDocument.CaptionCue piece : splitLongCueAtWordBoundaries(
                    cue, languageCode, targetLength)) {
                if (piece.text().isBlank()) continue;
                if (!current.isEmpty()
                        && currentLength >= targetLength) {
                    output.add(join(current, noSpace));
                    current.clear();
                    currentLength = 0;
                }
                current.add(piece);
                currentLength += effectiveCharacterCount(piece.text());
            }
        }
        if (!current.isEmpty()) output.add(join(current, noSpace));
        return output;
    }

    /**
     * Only the primary subtag before the first hyphen counts, so "zh-Hant" and "zh" both give 12;
     * any code not listed gets 40.
     */
    private static int sentenceLengthThreshold(String languageCode) {
        String primary = languageCode.toLowerCase(Locale.ROOT).split("-", 2)[0];
        return switch (primary) {
            case "zh" -> 12;
            case "ja", "ko" -> 14;
            case "bn", "hi", "mr", "ne" -> 28;
            case "th", "lo", "km", "my" -> 20;
            case "ar", "fa", "ur", "am", "hy" -> 26;
            default -> 40;
        };
    }

    /**
     * A cue within the limit is returned as is; otherwise a cut goes at the first word break where
     * the text since the last cut reaches the limit, and the remainder, however short, becomes the
     * last piece.
     */
    private static List<CaptionDocument.CaptionCue> splitLongCueAtWordBoundaries(
            CaptionDocument.CaptionCue source,
            String languageCode,
            int maximumEffectiveCharacters) {
        String text = source.text();
        if (effectiveCharacterCount(text) <= maximumEffectiveCharacters) {
            return List.of(source);
        }
        BreakIterator boundary = BreakIterator.getWordInstance(Locale.forLanguageTag(languageCode));
        boundary.setText(text);
        List<Integer> cuts = new ArrayList<>();
        cuts.add(0);
        int start = 0;
        boundary.first();
        // A break at the very end of the text is excluded, so no empty trailing piece is cut.
        for (int end = boundary.next(); end != BreakIterator.DONE && end < text.length();
             end = boundary.next()) {
            if (effectiveCharacterCount(text.substring(start, end)) < maximumEffectiveCharacters) continue;
            cuts.add(end);
            start = end;
        }
        // Only the start offset was recorded, meaning no break reached the limit before the end.
        if (cuts.size() == 1) return List.of(source);
        cuts.add(text.length());
        return splitAtCuts(source, cuts);
    }

    /**
     * Counts punctuation runs against effective length and needs at least one run per started 100
     * characters: 250 characters need (250 + 99) / 100 = 3 runs. Text with no counted characters
     * is treated as unpunctuated.
     */
    private static boolean hasUsablePunctuation(List<CaptionDocument.CaptionCue> cues) {
        int length = 0;
        int terminators = 0;
        for (CaptionDocument.CaptionCue cue : cues) {
            length += effectiveCharacterCount(cue.text());
            Matcher matcher = BOUNDARIES.matcher(cue.text());
            while (matcher.find()) terminators++;
        }
        if (length <= 0) return false;
        int requiredTerminators = Math.max(1, (length + CHARACTERS_PER_REQUIRED_BOUNDARY - 1)
                / CHARACTERS_PER_REQUIRED_BOUNDARY);
        return terminators >= requiredTerminators;
    }

    private static final int CHARACTERS_PER_REQUIRED_BOUNDARY = 100;

    /**
     * Counts code points, so a surrogate pair counts once. It skips whitespace, space separators,
     * dash, bracket, connector and other punctuation, and quote marks, while digits and symbols
     * still count; "Hi, there!" counts 7.
     */
    private static int effectiveCharacterCount(String text) {
        int count = 0;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            int type = Character.getType(codePoint);
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)
                    || (type >= Character.DASH_PUNCTUATION && type <= Character.OTHER_PUNCTUATION)
                    || type == Character.INITIAL_QUOTE_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * The terminator may be followed by closing quotes, brackets and trailing spaces; for English
     * codes a text ending in mr., mrs., ms., dr. or prof. is not a sentence end.
     */
    private static boolean hasStrongSentenceEnding(String text, String languageCode) {
        var matcher = STRONG_END.matcher(text);
        if (!matcher.find()) return false;
        if (!languageCode.toLowerCase().startsWith("en")) return true;
        String lower = text.trim().toLowerCase();
        return !lower.matches(".*\\b(mr|mrs|ms|dr|prof)\\.$");
    }

    /**
     * Languages on this list are joined with no separator; Korean is not among them and keeps its
     * spaces.
     */
    private static boolean noInterWordSpaces(String languageCode) {
        String normalised = languageCode.toLowerCase();
        return normalised.startsWith("zh") || normalised.startsWith("ja")
                || normalised.startsWith("th") || normalised.startsWith("lo")
                || normalised.startsWith("km") || normalised.startsWith("my");
    }

    /**
     * Texts under 20 UTF-16 chars are kept whole. Each strong or comma mark is a candidate cut,
     * placed after any closing quotes or brackets that follow it. A cut is taken only when the
     * text since the last cut reaches 20 effective characters for strong marks or 40 for commas,
     * and some non-blank text remains after it.
     */
    private static List<CaptionDocument.CaptionCue> splitWithinCue(
            CaptionDocument.CaptionCue source, String languageCode) {
        String text = source.text();
        if (text.length() < 20) return List.of(source);
        List<Integer> cuts = new ArrayList<>();
        cuts.add(0);
        int start = 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            boolean strong = isStrongPunctuation(character);
            boolean comma = isCommaPunctuation(character);
            if (!strong && !comma) continue;
            // Decimal points, dots between letters or digits, later dots of an ellipsis and
            // English honorific periods are not treated as sentence ends.
            if (character == '.' && isProtectedPeriod(text, index, languageCode)) continue;
            if (comma && isNumericGrouping(text, index)) continue;
            int end = index + 1;
            // A mark followed by another strong mark is skipped, so "?!" cuts only after the "!".
            if (end < text.length() && isStrongPunctuation(text.charAt(end))) continue;
            while (end < text.length() && isClosingPunctuation(text.charAt(end))) end++;
            int length = effectiveCharacterCount(text.substring(start, end));
            int minimum = strong ? 20 : MINIMUM_COMMA_EFFECTIVE_CHARACTERS;
            if (length < minimum) continue;
            // Stopping here keeps trailing punctuation in the last piece instead of cutting off a
            // blank one.
            if (text.substring(end).isBlank()) break;
            cuts.add(end);
            start = end;
            // With the loop increment, scanning resumes just after the closing characters already
            // taken.
            index = end - 1;
        }
        if (cuts.size() == 1) return List.of(source);
        cuts.add(text.length());
        return splitAtCuts(source, cuts);
    }

    /**
     * cuts holds 0, then the interior offsets in ascending order, then the text length. The word
     * search takes the first matching word in the cue's word list order. The interpolated fallback
     * for a cue from 1000 to 3000 ms with 50 chars, cut at 20, is 1000 + 2000 * 20 / 50 = 1800 ms.
     */
    private static List<CaptionDocument.CaptionCue> splitAtCuts(
            CaptionDocument.CaptionCue source,
            List<Integer> cuts) {
        String text = source.text();
        long[] sourceBoundaries = new long[cuts.size()];
        sourceBoundaries[0] = source.startMs();
        sourceBoundaries[sourceBoundaries.length - 1] = source.endMs();
        // The floor of 1 only guards the interpolation; a zero-length cue puts every fallback at
        // its start.
        long sourceDuration = Math.max(1L, source.endMs() - source.startMs());
        for (int index = 1; index < cuts.size() - 1; index++) {
            int cut = cuts.get(index);
            long fallback = source.startMs() + sourceDuration * cut / text.length();
            long actual = fallback;
            for (CaptionDocument.CaptionWord word : source.words()) {
                if (word.textStart() >= cut && word.startMs() >= source.startMs()
                        && word.startMs() <= source.endMs()) {
                    actual = word.startMs();
                    break;
                }
            }
            // Boundaries are clamped to the cue end and never move before the previous one, so
            // piece times stay in order.
            sourceBoundaries[index] = Math.max(sourceBoundaries[index - 1],
                    Math.min(source.endMs(), actual));
        }

        List<CaptionDocument.CaptionCue> pieces = new ArrayList<>();
        for (int index = 0; index + 1 < cuts.size(); index++) {
            int rawStart = cuts.get(index);
            int rawEnd = cuts.get(index + 1);
            int start = rawStart;
            while (start < rawEnd && Character.isWhitespace(text.charAt(start))) start++;
            int end = rawEnd;
            while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
            if (start >= end) continue;
            List<CaptionDocument.CaptionWord> words = new ArrayList<>();
            for (CaptionDocument.CaptionWord word : source.words()) {
                // Only words lying wholly inside the trimmed piece are kept, shifted so offsets
                // count from the piece start; a word crossing a cut is dropped.
                if (word.textStart() >= start && word.textEnd() <= end) {
                    words.add(new CaptionDocument.CaptionWord(word.startMs(), word.endMs(),
                            word.textStart() - start, word.textEnd() - start,
                            word.pronunciationGroupId()));
                }
            }
            pieces.add(new CaptionDocument.CaptionCue(
                    sourceBoundaries[index], Math.max(sourceBoundaries[index] + 1L,
                    sourceBoundaries[index + 1]),
                    text.substring(start, end), words));
        }
        return pieces;
    }

    private static boolean isStrongPunctuation(char character) {
        return ".!?\u3002\uff01\uff1f\u061f\u104b\u1362\u0964\u0965\u0589\u06d4\u0f0d;\uff1b\u2026".indexOf(character) >= 0;
    }

    private static boolean isCommaPunctuation(char character) {
        return ",\uff0c\u060c\u3001\u1363\u104a".indexOf(character) >= 0;
    }

    private static boolean isClosingPunctuation(char character) {
        return "\"'”’）)]】」』".indexOf(character) >= 0;
    }

    /**
     * A space stands in for a missing neighbour at either edge of the text, so the checks also run
     * at index 0 and at the end.
     */
    private static boolean isProtectedPeriod(String text, int index, String languageCode) {
        char left = index > 0 ? text.charAt(index - 1) : ' ';
        char right = index + 1 < text.length() ? text.charAt(index + 1) : ' ';
        if (Character.isDigit(left) && Character.isDigit(right)) return true;
        if (Character.isLetterOrDigit(left) && Character.isLetterOrDigit(right)) return true;
        if (index > 0 && text.charAt(index - 1) == '.') return true; // Ellipsis, not a sentence.
        if (languageCode != null && languageCode.toLowerCase(Locale.ROOT).startsWith("en")) {
            int wordStart = index;
            while (wordStart > 0 && Character.isLetter(text.charAt(wordStart - 1))) wordStart--;
            String word = text.substring(wordStart, index).toLowerCase(Locale.ROOT);
            return word.equals("mr") || word.equals("mrs") || word.equals("ms")
                    || word.equals("dr") || word.equals("prof");
        }
        return false;
    }

    /**
     * True only for a comma after a digit and before exactly three digits, so "1,000" is a
     * grouping but "1,00" and "1,0000" are not; the loop stops at a fourth digit to tell these
     * apart.
     */
    private static boolean isNumericGrouping(String text, int index) {
        if (index == 0 || !Character.isDigit(text.charAt(index - 1))) return false;
        int count = 0;
        int cursor = index + 1;
        while (cursor < text.length() && Character.isDigit(text.charAt(cursor)) && count < 4) {
            count++;
            cursor++;
        }
        return count == 3 && (cursor == text.length() || !Character.isDigit(text.charAt(cursor)));
    }

    /**
     * A single cue comes back unchanged. Otherwise the trimmed texts are concatenated, with a
     * space between them unless noInterWordSpaces, and the result spans from the first cue's start
     * to the last cue's end.
     */
    private static CaptionDocument.CaptionCue join(
            List<CaptionDocument.CaptionCue> cues,
            boolean noInterWordSpaces) {
        if (cues.size() == 1) return cues.get(0);
        var text = new StringBuilder();
        List<CaptionDocument.CaptionWord> words = new ArrayList<>();
        for (CaptionDocument.CaptionCue cue : cues) {
            String piece = cue.text().trim();
            if (piece.isEmpty()) continue;
            if (text.length() > 0 && !noInterWordSpaces) text.append(' ');
            // Word offsets count from the untrimmed text, so the trimmed lead is taken off them.
            int lead = cue.text().indexOf(piece);
            // With two leading spaces and the builder at length 4, the offset is 2 and a word at 2
            // to 7 moves to 4 to 9.
            int offset = text.length() - lead;
            text.append(piece);
            for (CaptionDocument.CaptionWord word : cue.words()) {
                // Words that lie partly or wholly outside the trimmed text are dropped.
                if (word.textStart() < lead || word.textEnd() > lead + piece.length()) continue;
                words.add(new CaptionDocument.CaptionWord(word.startMs(), word.endMs(),
                        word.textStart() + offset, word.textEnd() + offset,
                        word.pronunciationGroupId()));
            }
        }
        return new CaptionDocument.CaptionCue(cues.get(0).startMs(),
                cues.get(cues.size() - 1).endMs(), text.toString(), words);
    }

}
