/*
 * Supplies the members that the hand-written value classes use in place of generated record
 * methods: recordToString formats a type name with index-paired name=value components, mapOf and
 * setOf wrap the JDK immutable factories behind raw types, and many hash overloads fold fixed
 * mixes of primitive and object components. All methods are static and keep no state. Java picks a
 * hash overload from the static types of the arguments, so a caller's argument order decides which
 * overload runs and the value it returns; CaptionDocument, CaptionCue and CaptionWord each reach
 * one from hashCode.
 */
package com.melvenix.android.caption;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Shared toString, hashing and collection helpers for the record-style classes.
 * Hashes fold their components left to right as {@code previous * 31 + hash}.
 */
public final class RecordSupport {

	/**
	 * Component i is printed under name i, so components needs at least as many entries as names
	 * has semicolon-separated parts and extras are skipped; for example names "startMs;endMs" with
	 * components 0 and 1500 on CaptionCue gives CaptionCue[startMs=0, endMs=1500].
	 */
	public static String recordToString(Object[] components, Class<?> recordType, String names) {
		// "".split(";") yields one empty string rather than an empty array, so without this guard
		// an empty names string would print "=" and read components[0]; with it the output is just
		// the type name and "[]".
		String[] fieldNames = names.isEmpty() ? new String[0] : names.split(";");
		StringBuilder s = new StringBuilder();
		s.append(recordType.getSimpleName()).append("[");
		for (int i = 0; i < fieldNames.length; i++) {
			// StringBuilder.append(Object) goes through String.valueOf, so a null component prints
			// as null and a list prints through its own toString.
			s.append(fieldNames[i]).append("=").append(components[i]);
			// Puts a separator only between entries, never after the last one.
			if (i != fieldNames.length - 1) {
				s.append(", ");
			}
		}
		s.append("]");
		return s.toString();
	}

	/**
	 * Map.ofEntries copies each key and value out of the entries, throws IllegalArgumentException
	 * on a duplicate key and NullPointerException on a null key or value, and returns an
	 * unmodifiable map whose iteration order is unspecified.
	 */
	public static Map mapOf(Object f1, Object a1, Object f2, Object a2, Object f3, Object a3, Object f4, Object a4, Object f5, Object a5, Object f6, Object a6, Object f7, Object a7, Object f8, Object a8, Object f9, Object a9, Object f10, Object a10) {
		return Map.ofEntries(new AbstractMap.SimpleEntry<>(f1, a1), new AbstractMap.SimpleEntry<>(f2, a2), new AbstractMap.SimpleEntry<>(f3, a3), new AbstractMap.SimpleEntry<>(f4, a4), new AbstractMap.SimpleEntry<>(f5, a5), new AbstractMap.SimpleEntry<>(f6, a6), new AbstractMap.SimpleEntry<>(f7, a7), new AbstractMap.SimpleEntry<>(f8, a8), new AbstractMap.SimpleEntry<>(f9, a9), new AbstractMap.SimpleEntry<>(f10, a10));
	}

	/**
	 * Set.of rejects duplicates with IllegalArgumentException and nulls with NullPointerException,
	 * so setOf("a", "a") throws rather than returning a one-element set.
	 */
	public static Set setOf(Object i1, Object i2) {
		return Set.of(i1, i2);
	}

	public static Set setOf(Object i1, Object i2, Object i3, Object i4, Object i5, Object i6) {
		return Set.of(i1, i2, i3, i4, i5, i6);
	}

	public static Set setOf(Object i1, Object i2, Object i3, Object i4, Object i5, Object i6, Object i7, Object i8, Object i9, Object i10) {
		return Set.of(i1, i2, i3, i4, i5, i6, i7, i8, i9, i10);
	}

	/**
	 * int multiplication and addition wrap on overflow without error; hash(2, 3) = 2*31+3 = 65.
	 */
	public static int hash(int h1, int h2) {
		return h1 * 31 + h2;
	}

	public static int hash(int h1, int h2, int h3) {
		return (h1 * 31 + h2) * 31 + h3;
	}

	public static int hash(int h1, int h2, int h3, int h4) {
		return ((h1 * 31 + h2) * 31 + h3) * 31 + h4;
	}

	/**
	 * Long.hashCode xors the upper and lower 32 bits, so small non-negative longs hash to
	 * themselves: hash(1000L, 1400L) = 31000+1400 = 32400; an int widened to long keeps its value
	 * only if non-negative, since -1 hashes to 0.
	 */
	public static int hash(long h1, long h2) {
		return Long.hashCode(h1) * 31 + Long.hashCode(h2);
	}

	public static int hash(int h1, int h2, long h3) {
		return (h1 * 31 + h2) * 31 + Long.hashCode(h3);
	}

	/**
	 * CaptionCue.hashCode resolves here with its two times, its text and its word list.
	 */
	public static int hash(long h1, long h2, Object h3, Object h4) {
		return ((Long.hashCode(h1) * 31 + Long.hashCode(h2)) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4);
	}

	public static int hash(long h1, long h2, Object h3, Object h4, Object h5) {
		return (((Long.hashCode(h1) * 31 + Long.hashCode(h2)) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4)) * 31 + Objects.hashCode(h5);
	}

	public static int hash(int h1, int h2, int h3, int h4, int h5, Object h6) {
		return ((((h1 * 31 + h2) * 31 + h3) * 31 + h4) * 31 + h5) * 31 + Objects.hashCode(h6);
	}

	public static int hash(int h1, int h2, int h3, int h4, int h5, int h6, Object h7) {
		return (((((h1 * 31 + h2) * 31 + h3) * 31 + h4) * 31 + h5) * 31 + h6) * 31 + Objects.hashCode(h7);
	}

	/**
	 * CaptionWord.hashCode resolves here, with the two int bounds ahead of the two times and the
	 * nullable group id.
	 */
	public static int hash(int h1, int h2, long h3, long h4, Object h5) {
		return (((h1 * 31 + h2) * 31 + Long.hashCode(h3)) * 31 + Long.hashCode(h4)) * 31 + Objects.hashCode(h5);
	}

	public static int hash(int h1, int h2, Object h3) {
		return (h1 * 31 + h2) * 31 + Objects.hashCode(h3);
	}

	/**
	 * Objects.hashCode maps null to 0, so hash(7, null) = 217.
	 */
	public static int hash(int h1, Object h2) {
		return h1 * 31 + Objects.hashCode(h2);
	}

	public static int hash(Object h1, Object h2) {
		return Objects.hashCode(h1) * 31 + Objects.hashCode(h2);
	}

	public static int hash(Object h1, Object h2, Object h3) {
		return (Objects.hashCode(h1) * 31 + Objects.hashCode(h2)) * 31 + Objects.hashCode(h3);
	}

	public static int hash(Object h1, Object h2, Object h3, Object h4) {
		return ((Objects.hashCode(h1) * 31 + Objects.hashCode(h2)) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4);
	}

	/**
	 * Boolean.hashCode gives 1231 for true and 1237 for false, so hash(true, false) = 1231*31+1237
	 * = 39398.
	 */
	public static int hash(boolean h1, boolean h2) {
		return Boolean.hashCode(h1) * 31 + Boolean.hashCode(h2);
	}

	public static int hash(boolean h1, Object h2, Object h3, Object h4) {
		return ((Boolean.hashCode(h1) * 31 + Objects.hashCode(h2)) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4);
	}

	public static int hash(boolean h1, int h2, Object h3) {
		return (Boolean.hashCode(h1) * 31 + h2) * 31 + Objects.hashCode(h3);
	}

	public static int hash(boolean h1, Object h2) {
		return Boolean.hashCode(h1) * 31 + Objects.hashCode(h2);
	}

	public static int hash(boolean h1, Object h2, Object h3) {
		return (Boolean.hashCode(h1) * 31 + Objects.hashCode(h2)) * 31 + Objects.hashCode(h3);
	}

	/**
	 * CaptionDocument.hashCode resolves here: the flag, then the id, language code, format and cue
	 * list.
	 */
	public static int hash(boolean h1, Object h2, Object h3, Object h4, Object h5) {
		return (((Boolean.hashCode(h1) * 31 + Objects.hashCode(h2)) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4)) * 31 + Objects.hashCode(h5);
	}

	public static int hash(int h1, long h2, long h3, Object h4) {
		return ((h1 * 31 + Long.hashCode(h2)) * 31 + Long.hashCode(h3)) * 31 + Objects.hashCode(h4);
	}

	public static int hash(int h1, long h2, long h3, Object h4, Object h5) {
		return (((h1 * 31 + Long.hashCode(h2)) * 31 + Long.hashCode(h3)) * 31 + Objects.hashCode(h4)) * 31 + Objects.hashCode(h5);
	}

	/**
	 * Float.hashCode goes through floatToIntBits, so 0.0f and -0.0f hash differently while every
	 * NaN hashes the same.
	 */
	public static int hash(float h1, float h2) {
		return Float.hashCode(h1) * 31 + Float.hashCode(h2);
	}

	public static int hash(float h1, float h2, float h3) {
		return (Float.hashCode(h1) * 31 + Float.hashCode(h2)) * 31 + Float.hashCode(h3);
	}

	public static int hash(float h1, float h2, float h3, float h4) {
		return ((Float.hashCode(h1) * 31 + Float.hashCode(h2)) * 31 + Float.hashCode(h3)) * 31 + Float.hashCode(h4);
	}

	public static int hash(boolean h1, int h2, int h3, int h4, int h5, Object h6, Object h7, Object h8) {
		return ((((((Boolean.hashCode(h1) * 31 + h2) * 31 + h3) * 31 + h4) * 31 + h5) * 31 + Objects.hashCode(h6)) * 31 + Objects.hashCode(h7)) * 31 + Objects.hashCode(h8);
	}

	public static int hash(boolean h1, boolean h2, Object h3, Object h4, Object h5, Object h6, Object h7, Object h8) {
		return ((((((Boolean.hashCode(h1) * 31 + Boolean.hashCode(h2)) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4)) * 31 + Objects.hashCode(h5)) * 31 + Objects.hashCode(h6)) * 31 + Objects.hashCode(h7)) * 31 + Objects.hashCode(h8);
	}

	/**
	 * Double.hashCode xors the two halves of doubleToLongBits, the same way Long.hashCode treats a
	 * long.
	 */
	public static int hash(boolean h1, boolean h2, boolean h3, boolean h4, boolean h5, boolean h6, float h7, double h8, Object h9) {
		return (((((((Boolean.hashCode(h1) * 31 + Boolean.hashCode(h2)) * 31 + Boolean.hashCode(h3)) * 31 + Boolean.hashCode(h4)) * 31 + Boolean.hashCode(h5)) * 31 + Boolean.hashCode(h6)) * 31 + Float.hashCode(h7)) * 31 + Double.hashCode(h8)) * 31 + Objects.hashCode(h9);
	}

	public static int hash(int h1, int h2, Object h3, Object h4, Object h5) {
		return (((h1 * 31 + h2) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4)) * 31 + Objects.hashCode(h5);
	}

	public static int hash(long h1, Object h2, Object h3) {
		return (Long.hashCode(h1) * 31 + Objects.hashCode(h2)) * 31 + Objects.hashCode(h3);
	}

	public static int hash(int h1, int h2, int h3, Object h4) {
		return ((h1 * 31 + h2) * 31 + h3) * 31 + Objects.hashCode(h4);
	}

	public static int hash(int h1, Object h2, Object h3, Object h4) {
		return ((h1 * 31 + Objects.hashCode(h2)) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4);
	}

	public static int hash(long h1, Object h2, Object h3, Object h4, Object h5, Object h6, Object h7, Object h8) {
		return ((((((Long.hashCode(h1) * 31 + Objects.hashCode(h2)) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4)) * 31 + Objects.hashCode(h5)) * 31 + Objects.hashCode(h6)) * 31 + Objects.hashCode(h7)) * 31 + Objects.hashCode(h8);
	}

	public static int hash(int h1, int h2, Object h3, Object h4, Object h5, Object h6, Object h7, Object h8, Object h9) {
		return (((((((h1 * 31 + h2) * 31 + Objects.hashCode(h3)) * 31 + Objects.hashCode(h4)) * 31 + Objects.hashCode(h5)) * 31 + Objects.hashCode(h6)) * 31 + Objects.hashCode(h7)) * 31 + Objects.hashCode(h8)) * 31 + Objects.hashCode(h9);
	}

	/**
	 * An int passed to an Object parameter is boxed, and Integer.hashCode returns the int itself,
	 * so boxing alone does not change the fold.
	 */
	public static int hash(int h1, int h2, int h3, int h4, long h5, long h6, Object h7, Object h8, Object h9) {
		return (((((((h1 * 31 + h2) * 31 + h3) * 31 + h4) * 31 + Long.hashCode(h5)) * 31 + Long.hashCode(h6)) * 31 + Objects.hashCode(h7)) * 31 + Objects.hashCode(h8)) * 31 + Objects.hashCode(h9);
	}

	/**
	 * With eleven components, each earlier one is multiplied by 31 up to ten times, so values wrap
	 * for most non-trivial inputs; two calls match only if each component and its position are the
	 * same.
	 */
	public static int hash(int h1, int h2, long h3, Object h4, Object h5, Object h6, Object h7, Object h8, Object h9, Object h10, Object h11) {
		return (((((((((h1 * 31 + h2) * 31 + Long.hashCode(h3)) * 31 + Objects.hashCode(h4)) * 31 + Objects.hashCode(h5)) * 31 + Objects.hashCode(h6)) * 31 + Objects.hashCode(h7)) * 31 + Objects.hashCode(h8)) * 31 + Objects.hashCode(h9)) * 31 + Objects.hashCode(h10)) * 31 + Objects.hashCode(h11);
	}
}
