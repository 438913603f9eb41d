/*
 * Cuts a caption document into bounded request windows and hands them out by playback position. It
 * takes back punctuated text for each window and turns it into sentence cues. load builds the
 * windows and resets every per-document map. nextWindow marks each window it returns, so a window
 * is handed out at most once. accept checks the restored cues, converts them with toSentences and
 * stores both the raw text and the resulting sentences. presentation combines accepted sentences
 * with locally projected cues for the remaining windows, and upgradeTiming rebuilds the stored
 * sentences from the raw text against a new source.
 */
package com.melvenix.android.punctuation;

import com.melvenix.android.caption.AsrWordTimingProjector;
import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.caption.CaptionDocument.CaptionCue;
import com.melvenix.android.caption.CaptionDocument.CaptionWord;
import com.melvenix.android.caption.CaptionTimingUpgrade;
import com.melvenix.android.caption.ProviderWordTimingAligner;
import com.melvenix.android.caption.WordTimingInterpolator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Request windows over one caption document and the punctuated sentences accepted for them. */
public final class PunctuationWindowModel {
  /** Maximum accepted length of one restored sentence. */
  private static final int MAX_SENTENCE_CHARS = 250;

  /**
   * Sentence marker inside restored text: the digits give the sentence number for all text after
   * it, up to the next marker, including text in later cues of the same window.
   */
  private static final Pattern MARKER = Pattern.compile("@(\\d+)@");
  /**
   * Window limits used by load: at most this many characters, 24 cues, and 40 seconds from the
   * first cue's start to the last cue's end.
   */
  private static final int MAX_WINDOW_CHARS = 3500;
  private static final int MAX_ITEMS = 24;
  private static final long MAX_WINDOW_MS = 40_000L;

  private final NaturalSentenceCaptionProjector local = new NaturalSentenceCaptionProjector();
  private final ProviderWordTimingAligner timingAligner = new ProviderWordTimingAligner();
  private final AsrWordTimingProjector asrProjector = new AsrWordTimingProjector();
  private final WordTimingInterpolator wordTimingInterpolator = new WordTimingInterpolator();
  private final List<RequestWindow> windows = new ArrayList<>();
  /**
   * Keyed by window number: completed holds the sentence cues shown by presentation, and
   * completedText keeps the accepted raw cues so upgradeTiming can rebuild those sentences.
   */
  private final Map<Integer, List<CaptionCue>> completed = new HashMap<>();
  private final Map<Integer, List<IndexedCue>> completedText = new HashMap<>();
  /**
   * Windows already returned by nextWindow; only load clears it, so a window whose accept failed
   * is not offered again.
   */
  private final Map<Integer, Boolean> attempted = new HashMap<>();
  private CaptionDocument source;
  private SourceTokenTimeline sourceTokens;

  public void load(CaptionDocument source) {
    this.source = source;
    // Built before the null check, so a null source leaves an empty token timeline rather than a
    // stale one.
    sourceTokens = new SourceTokenTimeline(source);
    windows.clear();
    completed.clear();
    completedText.clear();
    attempted.clear();
    if (source == null) return;
    List<CaptionCue> cues = source.cues();
    // Greedy packing, in which the first cue of a window is always taken because of the end >
    // start guard, so every window holds at least one cue and the loop advances even past an
    // oversized cue; for example, two 2000-character cues give two windows, since 4000 exceeds
    // 3500.
    for (int start = 0; start < cues.size(); ) {
      long firstStartMs = cues.get(start).startMs();
      int end = start, chars = 0;
      while (end < cues.size() && end - start < MAX_ITEMS) {
        CaptionCue cue = cues.get(end);
        if (end > start
            && (cue.endMs() - firstStartMs > MAX_WINDOW_MS
                || chars + cue.text().length() > MAX_WINDOW_CHARS)) {
          break;
        }
        chars += cue.text().length();
        end++;
      }
      List<IndexedCue> window = new ArrayList<>();
      for (int i = start; i < end; i++) {
        CaptionCue cue = cues.get(i);
        window.add(new IndexedCue(i, cue.text(), cue.startMs(), cue.endMs()));
      }
      windows.add(
          new RequestWindow(windows.size(), source.videoId(), source.languageCode(), List.copyOf(window)));
      start = end;
    }
  }

  /** Re-times the accepted windows against a better-timed document; false when no upgrade applies. */
  public boolean upgradeTiming(CaptionDocument timingAuthority) {
    CaptionDocument upgraded = new CaptionTimingUpgrade().apply(source, timingAuthority);
    // A null result from the upgrade means no upgrade applies, and the model is left untouched.
    if (upgraded == null) return false;
    Map<Integer, List<CaptionCue>> upgradedPresentation = new HashMap<>();
    // All sentences are rebuilt before source is replaced, so an exception here leaves the old
    // source and sentences in place.
    for (var accepted : completedText.entrySet()) {
      upgradedPresentation.put(accepted.getKey(), toSentences(accepted.getValue(), upgraded));
    }
    source = upgraded;
    sourceTokens = new SourceTokenTimeline(upgraded);
    // Only accepted windows are replaced; the windows list is not rebuilt, so its cue indices and
    // times remain the ones from load.
    completed.putAll(upgradedPresentation);
    return true;
  }

  public CaptionDocument source() {
    return source;
  }

  public SourceTokenTimeline sourceTokens() {
    return sourceTokens;
  }

  public RequestWindow nextWindow(String videoId, double position) {
    if (source == null || !source.videoId().equals(videoId) || !Double.isFinite(position) || position < 0)
      return null;
    // Seconds are truncated to milliseconds; for example, 12.3456 becomes 12345.
    long positionMs = (long) (position * 1000d);
    for (int i = 0; i < windows.size(); i++) {
      RequestWindow window = windows.get(i);
      IndexedCue first = window.captions().get(0),
          last = window.captions().get(window.captions().size() - 1);
      // Each window covers the half-open span from its first cue's start to its last cue's end,
      // and a position in a gap between windows matches none.
      if (positionMs < first.startMs() || positionMs >= last.endMs()) continue;
      // The first time a position falls inside a window, that window itself is returned.
      if (!attempted.containsKey(window.number())) return mark(window);
      // Prefetch the following window once playback is about two thirds into this one.
      int prefetchAt = (window.captions().size() * 2 + 2) / 3;
      // The next window is prefetched only after the current one has been accepted.
      if (!completed.containsKey(window.number())
          || i + 1 >= windows.size()
          || prefetchAt >= window.captions().size()
          || positionMs < window.captions().get(prefetchAt).startMs())
        return null;
      RequestWindow next = windows.get(i + 1);
      return attempted.containsKey(next.number()) ? null : mark(next);
    }
    return null;
  }

  private RequestWindow mark(RequestWindow window) {
    attempted.put(window.number(), Boolean.TRUE);
    return window;
  }

  public boolean accept(RequestWindow request, List<IndexedCue> restored) {
    // Reference equality on the stored window rejects requests issued before the last load, even
    // when their contents are equal.
    if (source == null
        || !source.videoId().equals(request.videoId())
        || !source.languageCode().equals(request.sourceLanguage())
        || request.number() >= windows.size()
        || windows.get(request.number()) != request
        || restored == null
        || restored.size() != request.captions().size()) return false;
    for (int i = 0; i < restored.size(); i++) {
      IndexedCue source = request.captions().get(i), candidate = restored.get(i);
      // Each restored cue must keep its source cue's index and timing, and its text may be at most
      // 500 characters, markers included.
      if (candidate.index() != source.index()
          || candidate.startMs() != source.startMs()
          || candidate.endMs() != source.endMs()
          || candidate.text() == null
          || candidate.text().length() > 500) return false;
    }
    List<CaptionCue> sentences;
    try {
      // Malformed markers can throw; for example, a number too large for an int makes parseInt
      // fail, and the request is rejected.
      sentences = toSentences(restored, source);
    } catch (RuntimeException malformedModelOutput) {
      return false;
    }
    // An all-blank restoration yields no sentences and is rejected, as is any sentence longer than
    // 250 characters.
    if (sentences.isEmpty()
        || sentences.stream().anyMatch(sentence -> sentence.text().length() > MAX_SENTENCE_CHARS))
      return false;
    // Both maps are written only after every check passes, and a repeated accept for the same
    // window overwrites the earlier result.
    completedText.put(request.number(), List.copyOf(restored));
    completed.put(request.number(), sentences);
    return true;
  }

  public CaptionDocument presentation() {
    if (source == null) return null;
    List<CaptionCue> cues = new ArrayList<>();
    for (RequestWindow window : windows) {
      List<CaptionCue> done = completed.get(window.number());
      if (done != null) {
        cues.addAll(done);
        continue;
      }
      // A window with no accepted result falls back to the local projector, run over just that
      // window's original cues.
      List<CaptionCue> originalWindow = new ArrayList<>();
      for (IndexedCue item : window.captions()) originalWindow.add(source.cues().get(item.index()));
      cues.addAll(
          local
              .project(
                  new CaptionDocument(
                      source.videoId(),
                      source.languageCode(),
                      source.generated(),
                      source.format(),
                      originalWindow))
              .cues());
    }
    // Sorting by start time interleaves sentences from accepted windows with the fallback cues.
    cues.sort(Comparator.comparingLong(CaptionCue::startMs));
    return new CaptionDocument(
        source.videoId(), source.languageCode(), source.generated(), source.format(), cues);
  }

  private List<CaptionCue> toSentences(List<IndexedCue> restored, CaptionDocument sourceDocument) {
    String language = sourceDocument.languageCode();
    // For these languages fragments are joined without an inserted space.
    boolean adjacent =
        language.toLowerCase().matches("^(zh|ja|th|lo|km|my)(-.*)?$");
    List<Segment> segments = new ArrayList<>();
    List<Boolean> segmentSourceEquivalent = new ArrayList<>();
    // Sentence number carried across cues, so text before a cue's first marker continues the
    // previous sentence; it is -1 before any marker and becomes 0 in the segment.
    int carry = -1;
    for (IndexedCue capture : restored) {
      // Word offsets and the proportional timing below both index into this marker-free text.
      String plain = MARKER.matcher(capture.text()).replaceAll("");
      CaptionCue source = sourceDocument.cues().get(capture.index());
      AsrWordTimingProjector.Projection conservativeTiming =
          sourceDocument.generated() ? asrProjector.project(source, plain) : null;
      // Word timing from the ASR projector is used for generated documents when it returns a
      // result; otherwise the provider aligner is used.
      List<CaptionWord> words =
          conservativeTiming != null
              ? conservativeTiming.words()
              : timingAligner.align(source, plain);
      boolean sourceEquivalent =
          conservativeTiming != null
              || timingAligner.sourceEquivalent(source, plain, language);
      Matcher markers = MARKER.matcher(capture.text());
      List<MarkerFragment> fragments = new ArrayList<>();
      // plainOffset tracks each fragment's start in the marker-free text; for example, "ab@2@cd"
      // gives "ab" with the carried number at offset 0 and "cd" with number 2 at offset 2.
      int cursor = 0, plainOffset = 0;
      while (markers.find()) {
        if (markers.start() > cursor) {
          String fragment = capture.text().substring(cursor, markers.start());
          fragments.add(new MarkerFragment(carry, fragment, plainOffset));
          plainOffset += fragment.length();
        }
        carry = Integer.parseInt(markers.group(1));
        cursor = markers.end();
      }
      if (cursor < capture.text().length()) {
        fragments.add(new MarkerFragment(carry, capture.text().substring(cursor), plainOffset));
      }
      List<Segment> captureSegments = new ArrayList<>();
      for (MarkerFragment fragment : fragments) {
        String text = fragment.text().trim();
        if (text.isEmpty()) continue;
        // indexOf finds the trimmed text at its first non-whitespace character, because everything
        // before that is whitespace.
        int localStart = fragment.plainStart() + fragment.text().indexOf(text),
            localEnd = localStart + text.length();
        // Times are spread by character position; for example, a cue running 1000–3000 ms with 10
        // plain characters gives characters 5–10 a span of 2000–3000 ms, and Math.max guards
        // against an empty text.
        long start =
            capture.startMs()
                + (capture.endMs() - capture.startMs())
                    * localStart
                    / Math.max(1, plain.length()),
            end =
                capture.startMs()
                    + (capture.endMs() - capture.startMs())
                        * localEnd
                        / Math.max(1, plain.length());
        List<CaptionWord> segmentWords = new ArrayList<>();
        for (CaptionWord word : words) {
          // Only words lying wholly inside the segment are kept, rebased to segment-local offsets,
          // so a word split by a marker loses its timing.
          if (word.textStart() >= localStart && word.textEnd() <= localEnd) {
            segmentWords.add(
                new CaptionWord(
                    word.startMs(),
                    word.endMs(),
                    word.textStart() - localStart,
                    word.textEnd() - localStart,
                    word.pronunciationGroupId()));
          }
        }
        captureSegments.add(
            new Segment(
                fragment.sentenceNo() < 0 ? 0 : fragment.sentenceNo(),
                text,
                start,
                Math.max(start + 1, end),
                segmentWords));
      }
      // Where the sentence changes inside one cue, the cut moves to the next segment's earliest
      // word start, but only if that time lies strictly between the previous start and the next
      // end.
      for (int i = 1; i < captureSegments.size(); i++) {
        Segment previous = captureSegments.get(i - 1), next = captureSegments.get(i);
        if (previous.sentenceNo() == next.sentenceNo() || next.words().isEmpty()) continue;
        long boundary =
            next.words().stream()
                .mapToLong(CaptionWord::startMs)
                .min()
                .orElse(-1);
        if (boundary > previous.startMs && boundary < next.endMs) {
          captureSegments.set(
              i - 1,
              new Segment(
                  previous.sentenceNo(),
                  previous.text(),
                  previous.startMs(),
                  boundary,
                  previous.words()));
          captureSegments.set(
              i,
              new Segment(
                  next.sentenceNo(), next.text(), boundary, next.endMs(), next.words()));
        }
      }
      segments.addAll(captureSegments);
      for (int i = 0; i < captureSegments.size(); i++) {
        // One flag per segment, kept parallel to segments for the interpolator.
        segmentSourceEquivalent.add(sourceEquivalent);
      }
    }
    List<CaptionCue> wordCues = new ArrayList<>();
    for (Segment segment : segments) {
      wordCues.add(
          new CaptionCue(segment.startMs(), segment.endMs(), segment.text(), segment.words()));
    }
    var timings =
        wordTimingInterpolator.interpolate(wordCues, segmentSourceEquivalent, language);
    // Interpolated words are read back by position i, matching the order of wordCues.
    for (int i = 0; i < segments.size(); i++) {
      Segment segment = segments.get(i);
      segments.set(
          i,
          new Segment(
              segment.sentenceNo(),
              segment.text(),
              segment.startMs(),
              segment.endMs(),
              timings.cues().get(i).words()));
    }
    // Consecutive segments with the same sentence number merge into one cue, timed from the first
    // segment's start to the last segment's end; a number that recurs after another number starts
    // a new cue.
    List<CaptionCue> result = new ArrayList<>();
    StringBuilder text = new StringBuilder();
    List<CaptionWord> timed = new ArrayList<>();
    long start = 0, end = 0;
    int no = -1;
    for (Segment segment : segments) {
      if (no != -1 && segment.sentenceNo() != no) {
        if (text.length() > 0) {
          result.add(new CaptionCue(start, end, text.toString(), timed));
        }
        text.setLength(0);
        timed = new ArrayList<>();
      }
      if (text.length() == 0) {
        no = segment.sentenceNo();
        start = segment.startMs();
      } else if (!adjacent && shouldInsertSpace(text, segment.text())) text.append(' ');
      // Word offsets are shifted by the text already in the buffer, including any space just
      // added.
      int textOffset = text.length();
      text.append(segment.text());
      for (CaptionWord word : segment.words()) {
        timed.add(
            new CaptionWord(
                word.startMs(),
                word.endMs(),
                textOffset + word.textStart(),
                textOffset + word.textEnd(),
                word.pronunciationGroupId()));
      }
      end = segment.endMs();
    }
    if (text.length() > 0) result.add(new CaptionCue(start, end, text.toString(), timed));
    return result;
  }

  /**
   * Requires a non-empty buffer, and adds no space when either side is whitespace or the next text
   * starts with listed punctuation.
   */
  private static boolean shouldInsertSpace(StringBuilder buffer, String next) {
    return !next.isEmpty()
        && !Character.isWhitespace(next.charAt(0))
        && !Character.isWhitespace(buffer.charAt(buffer.length() - 1))
        && !",.!?;:，。！？；".contains(String.valueOf(next.charAt(0)));
  }

  /**
   * index refers to the cue's position in the source document.
   */
  public record IndexedCue(int index, String text, long startMs, long endMs) {}

  public record RequestWindow(
      int number, String videoId, String sourceLanguage, List<IndexedCue> captions) {}

  private record Segment(
      int sentenceNo, String text, long startMs, long endMs, List<CaptionWord> words) {}

  /**
   * plainStart is the fragment's offset in the marker-free text, and sentenceNo is -1 until a
   * marker has been seen.
   */
  private record MarkerFragment(int sentenceNo, String text, int plainStart) {}
}
