/*
 * Splits each cue's text into word-break tokens using the document's language locale and numbers
 * them in one sequence across the whole document. Each cue's tokens form a half-open range, from
 * its start entry to its end entry. Tokens containing a letter or digit count as words and take
 * timing only from a cue word whose character span matches exactly and has positive duration. A
 * null document yields no tokens and no ranges.
 */
package com.melvenix.android.punctuation;

import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.caption.CaptionDocument.CaptionCue;
import com.melvenix.android.caption.CaptionDocument.CaptionWord;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Word-break tokens of a caption document, with the token range of each caption. */
public final class SourceTokenTimeline {
  private final List<Token> tokens;
  private final List<Integer> captionTokenStarts;
  private final List<Integer> captionTokenEnds;

  public SourceTokenTimeline(CaptionDocument source) {
    List<Token> out = new ArrayList<>();
    List<Integer> starts = new ArrayList<>();
    List<Integer> ends = new ArrayList<>();
    if (source != null) {
      Locale locale = Locale.forLanguageTag(source.languageCode());
      for (int cueIndex = 0; cueIndex < source.cues().size(); cueIndex++) {
        CaptionCue cue = source.cues().get(cueIndex);
        starts.add(out.size());
        BreakIterator iterator = BreakIterator.getWordInstance(locale);
        iterator.setText(cue.text());
        for (int start = iterator.first(), end = iterator.next();
            end != BreakIterator.DONE;
            start = end, end = iterator.next()) {
          String text = cue.text().substring(start, end);
          // Whitespace-only break segments are dropped, so they take no token index.
          if (text.isBlank()) continue;
          boolean word = text.codePoints().anyMatch(Character::isLetterOrDigit);
          Long startMs = null, endMs = null;
          if (word) {
            // The first matching timed word wins; a word with no match keeps null times.
            for (CaptionWord timed : cue.words()) {
              if (timed.textStart() != start
                  || timed.textEnd() != end
                  || timed.startMs() >= timed.endMs()) continue;
              startMs = timed.startMs();
              endMs = timed.endMs();
              break;
            }
          }
          // A token's index equals its position in the token list.
          out.add(new Token(out.size(), cueIndex, text, word, start, end, startMs, endMs));
        }
        // A cue with no tokens gets equal start and end entries.
        ends.add(out.size());
      }
    }
    tokens = List.copyOf(out);
    captionTokenStarts = List.copyOf(starts);
    captionTokenEnds = List.copyOf(ends);
  }

  public List<Token> tokens() {
    return tokens;
  }

  /**
   * One past the last token, usable as an end cursor.
   */
  public int endTokenCursor() {
    return tokens.size();
  }

  public int startOfCaption(int captionIndex) {
    return captionTokenStarts.get(captionIndex);
  }

  public int endOfCaption(int captionIndex) {
    return captionTokenEnds.get(captionIndex);
  }

  public record Token(
      int index, int captionIndex, String text, boolean word, int charStart, int charEnd,
      Long startMs, Long endMs) {}

  /** True when the value holds exactly one word-like unit for the given language. */
  public static boolean isSingleLexicalUnit(String value, String languageCode) {
    if (value == null || value.isBlank()) return false;
    BreakIterator words = BreakIterator.getWordInstance(Locale.forLanguageTag(languageCode));
    words.setText(value);
    // Only segments with a letter or digit are counted, so punctuation and spaces are ignored; the
    // loop stops at the second such segment, so "a b" returns false.
    int count = 0;
    for (int start = words.first(), end = words.next();
        end != BreakIterator.DONE;
        start = end, end = words.next()) {
      if (value.substring(start, end).codePoints().anyMatch(Character::isLetterOrDigit)
          && ++count > 1) return false;
    }
    return count == 1;
  }
}
