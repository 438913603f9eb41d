/*
 * Holds one video's timed captions as immutable value objects: a document carries identifying
 * fields plus a list of cues, and each cue carries its text plus a list of words with their own
 * timings and integer bounds. Constructors copy incoming lists into unmodifiable ones, so a built
 * instance cannot change afterwards. Hand-written equals, hashCode and toString give all three
 * classes value semantics over every field, with hashing and formatting delegated to
 * RecordSupport.
 */
package com.melvenix.android.caption;

import java.util.List;
import java.util.Objects;

public final class CaptionDocument {
	private final String videoId;
	private final String languageCode;
	private final boolean generated;
	private final String format;
	/**
	 * Holds the unmodifiable copy made in the constructor, and cues() hands out that same list, so
	 * callers can read it but any mutation attempt throws.
	 */
	private final List<CaptionCue> cues;

	public CaptionDocument(String videoId, String languageCode, boolean generated, String format, List<CaptionCue> cues) {
		this.videoId = videoId;
		this.languageCode = languageCode;
		this.generated = generated;
		this.format = format;
		// List.copyOf throws NullPointerException when cues or any element is null, and later
		// edits to the caller's list are not seen here.
		this.cues = List.copyOf(cues);
	}

	@Override
	public final boolean equals(Object o) {
		return recordEquals(o);
	}

	public String format() {
		return format;
	}

	public boolean generated() {
		return generated;
	}

	@Override
	public final int hashCode() {
		// Resolves to the boolean-first five-argument overload, so generated is folded in first
		// although toString lists videoId first; equal documents still hash equally because every
		// instance uses the same order.
		return RecordSupport.hash(generated, videoId, languageCode, format, cues);
	}

	public String languageCode() {
		return languageCode;
	}

	@Override
	public final String toString() {
		// The names string must list fields in the same order as recordFieldsAsObjects, because
		// RecordSupport pairs them by index.
		return RecordSupport.recordToString(recordFieldsAsObjects(), CaptionDocument.class, "videoId;languageCode;generated;format;cues");
	}

	public List<CaptionCue> cues() {
		return cues;
	}

	private boolean recordEquals(Object o) {
		// instanceof is false for null, so equals(null) returns false rather than throwing.
		if (!(o instanceof CaptionDocument)) return false;
		var other = (CaptionDocument) o;
		if (generated != other.generated) return false;
		// Objects.equals counts two null ids as equal and never dereferences a null.
		if (!(Objects.equals(videoId, other.videoId))) return false;
		if (!(Objects.equals(languageCode, other.languageCode))) return false;
		if (!(Objects.equals(format, other.format))) return false;
		// List equality is element by element in order, so two documents with the same cues in a
		// different order are unequal.
		if (!(Objects.equals(cues, other.cues))) return false;
		return true;
	}

	private Object[] recordFieldsAsObjects() {
		return new Object[]{videoId, languageCode, generated, format, cues};
	}

	public String videoId() {
		return videoId;
	}

	public static final class CaptionCue {
		private final long startMs;
		private final long endMs;
		private final String text;
		private final List<CaptionWord> words;

		public CaptionCue(long startMs, long endMs, String text, List<CaptionWord> words) {
			this.startMs = startMs;
			this.endMs = endMs;
			this.text = text;
			// Same copy rule as the document's cue list: a null words list or null word is
			// rejected with NullPointerException.
			this.words = List.copyOf(words);
		}

		public long endMs() {
			return endMs;
		}

		@Override
		public final boolean equals(Object o) {
			return recordEquals(o);
		}

		@Override
		public final int hashCode() {
			// Lands on hash(long, long, Object, Object); for startMs 0, endMs 2000, null text and
			// an empty word list (hash 1): ((0*31+2000)*31+0)*31+1 = 1922001.
			return RecordSupport.hash(startMs, endMs, text, words);
		}

		public long startMs() {
			return startMs;
		}

		public String text() {
			return text;
		}

		@Override
		public final String toString() {
			return RecordSupport.recordToString(recordFieldsAsObjects(), CaptionCue.class, "startMs;endMs;text;words");
		}

		public List<CaptionWord> words() {
			return words;
		}

		private boolean recordEquals(Object o) {
			if (!(o instanceof CaptionCue)) return false;
			var other = (CaptionCue) o;
			if (startMs != other.startMs) return false;
			if (endMs != other.endMs) return false;
			if (!(Objects.equals(text, other.text))) return false;
			if (!(Objects.equals(words, other.words))) return false;
			return true;
		}

		private Object[] recordFieldsAsObjects() {
			return new Object[]{startMs, endMs, text, words};
		}
	}

	public static final class CaptionWord {
		private final long startMs;
		private final long endMs;
		private final int textStart;
		private final int textEnd;
		private final String pronunciationGroupId;

		public CaptionWord(long startMs, long endMs, int textStart, int textEnd) {
			// Passes null as the group id, which equals treats as matching another null and
			// hashing turns into 0.
			this(startMs, endMs, textStart, textEnd, null);
		}

		public CaptionWord(long startMs, long endMs, int textStart, int textEnd, String pronunciationGroupId) {
			this.startMs = startMs;
			this.endMs = endMs;
			this.textStart = textStart;
			this.textEnd = textEnd;
			this.pronunciationGroupId = pronunciationGroupId;
		}

		public long endMs() {
			return endMs;
		}

		@Override
		public final boolean equals(Object o) {
			return recordEquals(o);
		}

		@Override
		public final int hashCode() {
			// The int bounds are folded before the timings; for bounds 0 and 5, times 1000 and
			// 1400 and a null group: (((0*31+5)*31+1000)*31+1400)*31+0 = 1153355.
			return RecordSupport.hash(textStart, textEnd, startMs, endMs, pronunciationGroupId);
		}

		public String pronunciationGroupId() {
			return pronunciationGroupId;
		}

		public long startMs() {
			return startMs;
		}

		public int textEnd() {
			return textEnd;
		}

		public int textStart() {
			return textStart;
		}

		@Override
		public final String toString() {
			return RecordSupport.recordToString(recordFieldsAsObjects(), CaptionWord.class, "startMs;endMs;textStart;textEnd;pronunciationGroupId");
		}

		private boolean recordEquals(Object o) {
			if (!(o instanceof CaptionWord)) return false;
			var other = (CaptionWord) o;
			// Primitive fields are compared before the nullable group id, in the same order
			// hashCode folds them.
			if (textStart != other.textStart) return false;
			if (textEnd != other.textEnd) return false;
			if (startMs != other.startMs) return false;
			if (endMs != other.endMs) return false;
			if (!(Objects.equals(pronunciationGroupId, other.pronunciationGroupId))) return false;
			return true;
		}

		private Object[] recordFieldsAsObjects() {
			return new Object[]{startMs, endMs, textStart, textEnd, pronunciationGroupId};
		}
	}
}
