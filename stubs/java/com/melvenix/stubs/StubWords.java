// Part of the stand-ins, not of the app: reads the stand-ins' one word list (stubs/data/stub-words.tsv)
// and translates word by word with it, keeping unknown words. Used by the translation and
// word-sense stand-ins and by the on-device translation (ML Kit) stand-in.
package com.melvenix.stubs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubWords {
    private static final Pattern PIECES = Pattern.compile("\\p{L}+(?:'\\p{L}+)?|\\s+|[^\\p{L}\\s]+");
    /** Target language to (English word to translation). */
    private static Map<String, Map<String, String>> table;

    private StubWords() {}

    /** The word list's language for a tag ("zh" and "zh-Hans" read as zh-CN), or null when it has none. */
    public static String language(String tag) {
        if (tag == null) return null;
        String normalized = tag.replace('_', '-');
        String base = normalized.split("-")[0].toLowerCase(Locale.ROOT);
        if (base.equals("zh") && !normalized.contains("Hant") && !normalized.contains("TW")) normalized = "zh-CN";
        else normalized = base;
        return table().containsKey(normalized) ? normalized : null;
    }

    /** One word's translation, or null when the list lacks it. */
    public static String word(String word, String target) {
        String language = language(target);
        return language == null ? null : table().get(language).get(word.toLowerCase(Locale.ROOT));
    }

    /** Word by word; unknown words and any text for a language the list lacks stay as they are. */
    public static String translate(String text, String target) {
        String language = language(target);
        if (language == null || language.equals("en")) return text;
        boolean joined = language.equals("zh-CN") || language.equals("ja");
        StringBuilder out = new StringBuilder();
        Matcher pieces = PIECES.matcher(text);
        while (pieces.find()) {
            String piece = pieces.group();
            if (Character.isLetter(piece.charAt(0))) {
                String translated = table().get(language).get(piece.toLowerCase(Locale.ROOT));
                if (translated == null) translated = piece;
                else if (Character.isUpperCase(piece.charAt(0)) && !joined) {
                    translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
                }
                out.append(translated);
            } else if (!(joined && piece.isBlank())) {
                out.append(piece);
            }
        }
        return out.toString();
    }

    private static synchronized Map<String, Map<String, String>> table() {
        if (table != null) return table;
        Map<String, Map<String, String>> loaded = new HashMap<>();
        try (InputStream in = StubWords.class.getResourceAsStream("/stub-words.tsv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] languages = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("#") || line.isBlank()) continue;
                String[] columns = line.split("\t");
                if (languages == null) {
                    languages = columns;
                    for (String language : languages) loaded.put(language, new HashMap<>());
                    continue;
                }
                for (int index = 0; index < columns.length && index < languages.length; index++) {
                    loaded.get(languages[index]).put(columns[0], columns[index]);
                }
            }
        } catch (Exception error) {
            throw new IllegalStateException("stub word list unreadable", error);
        }
        table = loaded;
        return table;
    }
}
