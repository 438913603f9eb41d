/*
 * Keeps a JSON library of caption appearance schemes: one built-in default, at most LIMIT custom
 * schemes, and the id of the active scheme. parse and localDefault are the only ways to get an
 * instance. The mutators change the wrapped JSON in place, and most report failure by returning
 * false instead of throwing. capture writes a palette and surface effects into a stored
 * appearance, selectedPalette and selectedEffects read them back, and currentDiffers compares the
 * two. mergePending combines local, remote and base copies of a library in a three-way merge.
 */
package com.melvenix.android.appearance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidAppearanceSchemeLibrary {
    /**
     * Caps custom schemes only, since the built-in default is stored apart from customSchemes.
     * nextName also uses it to size its search.
     */
    public static final int LIMIT = 12;
    public static final String DEFAULT_ID = "built_in_default";

    /**
     * Private to this instance, because parse copies its input, but find and selectedAppearance
     * hand out live nested objects that callers then mutate.
     */
    private final JSONObject library;

    private AndroidAppearanceSchemeLibrary(JSONObject library) {
        this.library = library;
    }

    public static AndroidAppearanceSchemeLibrary parse(JSONObject object) throws Exception {
        // Round-tripping through a string makes a deep copy, so the activeSchemeId fix-up below
        // never writes into the caller's object.
        JSONObject normalized = new JSONObject(object.toString());
        JSONObject defaultScheme = normalized.getJSONObject("builtInDefaultScheme");
        // The default scheme must carry exactly DEFAULT_ID and a savedAppearance object, or
        // parsing fails.
        if (!DEFAULT_ID.equals(defaultScheme.getString("id")) || defaultScheme.optJSONObject("savedAppearance") == null) {
            throw new IllegalArgumentException("Invalid default scheme");
        }
        JSONArray customs = normalized.getJSONArray("customSchemes");
        // Exactly 12 custom schemes is accepted and 13 is rejected.
        if (customs.length() > LIMIT) throw new IllegalArgumentException("Too many schemes");
        for (int index = 0; index < customs.length(); index++) {
            JSONObject scheme = customs.getJSONObject(index);
            // optString yields an empty string for a missing key, so a missing id or name fails
            // the same way as a blank one.
            if (scheme.optJSONObject("savedAppearance") == null || scheme.optString("id").isBlank() || scheme.optString("name").isBlank()) {
                throw new IllegalArgumentException("Invalid scheme");
            }
        }
        AndroidAppearanceSchemeLibrary result = new AndroidAppearanceSchemeLibrary(normalized);
        // A missing activeSchemeId becomes "", which matches no scheme because blank ids were
        // rejected above, so it resets to the default. The put lands in the same object the result
        // wraps.
        if (result.find(normalized.optString("activeSchemeId")) == null) normalized.put("activeSchemeId", DEFAULT_ID);
        return result;
    }

    /**
     * Builds a library that holds only the default scheme, captured from the current controls. A
     * JSON failure is rethrown unchecked.
     */
    public static AndroidAppearanceSchemeLibrary localDefault(CaptionAppearancePalette palette, CaptionSurfaceEffects effects) {
        try {
            JSONObject appearance = capture(new JSONObject(), palette, effects);
            JSONObject defaultScheme = new JSONObject()
                    .put("id", DEFAULT_ID)
                    .put("savedAppearance", appearance);
            return parse(new JSONObject()
                    .put("builtInDefaultScheme", defaultScheme)
                    .put("customSchemes", new JSONArray())
                    .put("activeSchemeId", DEFAULT_ID));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The copy leaves out updatedAt, so any timestamp kept on the wrapped object is not exported.
     */
    public JSONObject json() throws Exception {
        JSONObject copy = new JSONObject(library.toString());
        copy.remove("updatedAt");
        return copy;
    }
    public String activeId() { return library.optString("activeSchemeId", DEFAULT_ID); }
    /**
     * The default always comes first, with the fixed name "default". Non-object entries are
     * skipped, and the list returned cannot be modified.
     */
    public List<Item> items() {
        List<Item> result = new ArrayList<>();
        result.add(new Item(DEFAULT_ID, "default", true));
        JSONArray customs = library.optJSONArray("customSchemes");
        if (customs != null) {
            for (int index = 0; index < customs.length(); index++) {
                JSONObject scheme = customs.optJSONObject(index);
                if (scheme != null) result.add(new Item(scheme.optString("id"), scheme.optString("name"), false));
            }
        }
        return List.copyOf(result);
    }
    /**
     * The match ignores case, skips the built-in default, and skips the scheme whose id equals
     * exceptId, so a scheme can be renamed to a different casing of its own name.
     */
    public boolean containsName(String name, String exceptId) {
        for (Item item : items()) if (!item.builtIn() && !item.id().equals(exceptId) && item.name().equalsIgnoreCase(name)) return true;
        return false;
    }
    /**
     * Tries defaultName1 through defaultName13. With at most 12 custom names, one of the 13
     * candidates is always free when the cap holds. For example, with "Style 1" already taken and
     * a default name of "Style ", the result is "Style 2".
     */
    public String nextName(String defaultName) {
        for (int index = 1; index <= LIMIT + 1; index++) {
            String candidate = defaultName + index;
            if (!containsName(candidate, "")) return candidate;
        }
        // Fallback when every numbered candidate is taken.
        return defaultName + (LIMIT + 2);
    }
    /**
     * Returns an empty object when the active id matches nothing, and null when the matched scheme
     * has no savedAppearance object.
     */
    public JSONObject selectedAppearance() {
        JSONObject selected = find(activeId());
        return selected == null ? new JSONObject() : selected.optJSONObject("savedAppearance");
    }
    public boolean activate(String id) {
        if (find(id) == null) return false;
        try { library.put("activeSchemeId", id); return true; } catch (Exception ignored) { return false; }
    }

    public boolean create(String id, String name, CaptionAppearancePalette palette, CaptionSurfaceEffects effects) {
        // The 20 code point limit is measured on the untrimmed name, but the duplicate check and
        // the stored value use the trimmed name. So "  Night " counts as 8 and is saved as
        // "Night".
        if (name == null || name.isBlank() || name.codePointCount(0, name.length()) > 20 || containsName(name.trim(), "") || find(id) != null) return false;
        JSONArray customs = library.optJSONArray("customSchemes");
        if (customs == null || customs.length() >= LIMIT) return false;
        try {
            // The new scheme starts from the selected scheme's appearance, so fields these
            // controls do not edit carry over. The new scheme then becomes active.
            JSONObject appearance = capture(selectedAppearance(), palette, effects);
            customs.put(new JSONObject().put("id", id).put("name", name.trim()).put("savedAppearance", appearance));
            library.put("activeSchemeId", id);
            return true;
        } catch (Exception ignored) { return false; }
    }
    public boolean rename(String id, String name) {
        JSONObject scheme = find(id);
        // The default cannot be renamed. Passing id as exceptId lets a scheme keep its own name.
        if (DEFAULT_ID.equals(id) || scheme == null || name == null || name.isBlank() || name.codePointCount(0, name.length()) > 20 || containsName(name.trim(), id)) return false;
        try { scheme.put("name", name.trim()); return true; } catch (Exception ignored) { return false; }
    }
    public boolean remove(String id) {
        if (DEFAULT_ID.equals(id)) return false;
        JSONArray customs = library.optJSONArray("customSchemes");
        if (customs == null) return false;
        for (int index = 0; index < customs.length(); index++) if (id.equals(customs.optJSONObject(index).optString("id"))) {
            customs.remove(index);
            // Removing the active scheme makes the default active again.
            if (id.equals(activeId())) activate(DEFAULT_ID);
            return true;
        }
        return false;
    }
    /**
     * Also works when the default is active, overwriting the built-in appearance.
     */
    public boolean saveSelected(CaptionAppearancePalette palette, CaptionSurfaceEffects effects) {
        JSONObject selected = find(activeId());
        if (selected == null) return false;
        try {
            selected.put("savedAppearance", capture(selected.getJSONObject("savedAppearance"), palette, effects));
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * DEFAULT_ID maps to the separate builtInDefaultScheme object. Every other id is found by a
     * linear scan of customSchemes, and the live object is returned.
     */
    private JSONObject find(String id) {
        if (DEFAULT_ID.equals(id)) return library.optJSONObject("builtInDefaultScheme");
        JSONArray customs = library.optJSONArray("customSchemes");
        if (customs != null) for (int index = 0; index < customs.length(); index++) {
            JSONObject scheme = customs.optJSONObject(index);
            if (scheme != null && id.equals(scheme.optString("id"))) return scheme;
        }
        return null;
    }

    public static JSONObject capture(JSONObject base, CaptionAppearancePalette palette, CaptionSurfaceEffects effects) throws Exception {
        // Keep every field of the stored appearance and overwrite only the
        // values the Android controls edit.
        JSONObject result = base == null ? new JSONObject() : new JSONObject(base.toString());
        result.put("backgroundOpacityPercent", effects.backgroundOpacityPercent());
        result.put("shadowOpacityPercent", effects.shadowOpacityPercent());
        // These defaults fill a key only when it is absent, so values already stored in base are
        // never overwritten.
        if (!result.has("senseGroupOpacityPercent")) result.put("senseGroupOpacityPercent", 43);
        if (!result.has("currentWordEffectMode")) result.put("currentWordEffectMode", "scale_and_highlight");
        if (!result.has("typography")) result.put("typography", new JSONObject().put("fontFamilyId", "arial").put("fontWeight", 600));
        JSONObject colors = result.optJSONObject("textColors");
        colors = colors == null ? new JSONObject() : new JSONObject(colors.toString());
        // Hex values are lowercased so that stored colors have one form, which matters because
        // mergeAndroidAppearanceChanges compares values by plain equality.
        colors.put("originalContext", CaptionColorMath.toHex(palette.pendingText()).toLowerCase());
        colors.put("originalActive", CaptionColorMath.toHex(palette.readText()).toLowerCase());
        colors.put("currentWord", CaptionColorMath.toHex(palette.activeText()).toLowerCase());
        colors.put("translation", CaptionColorMath.toHex(palette.translationText()).toLowerCase());
        colors.put("translationHighlight", CaptionColorMath.toHex(palette.translationHighlightText()).toLowerCase());
        if (!colors.has("senseGroupNormal")) colors.put("senseGroupNormal", "#ffbbf3");
        if (!colors.has("senseGroupHighlight")) colors.put("senseGroupHighlight", "#ffbbf3");
        result.put("textColors", colors);
        // A CUSTOM style is never written, so the stored wordHighlightMode stays as it was.
        if (palette.wordBackgroundStyle() != WordBackgroundStyle.CUSTOM) {
            result.put("wordHighlightMode", palette.wordBackgroundStyle().key());
        }
        return result;
    }

    /**
     * Starts from fallback and replaces only the roles whose stored hex is non-blank. If any parse
     * fails, the whole fallback is returned, not a partly updated palette.
     */
    public CaptionAppearancePalette selectedPalette(CaptionAppearancePalette fallback) {
        JSONObject appearance = selectedAppearance();
        JSONObject colors = appearance == null ? null : appearance.optJSONObject("textColors");
        if (colors == null) return fallback;
        try {
            CaptionAppearancePalette result = fallback;
            // Maps each stored color key to its palette role, the same pairing capture uses when
            // writing.
            Object[][] roles = {
                {"originalContext", CaptionColorMath.Role.PENDING},
                {"originalActive", CaptionColorMath.Role.READ},
                {"currentWord", CaptionColorMath.Role.ACTIVE},
                {"translation", CaptionColorMath.Role.TRANSLATION},
                {"translationHighlight", CaptionColorMath.Role.TRANSLATION_HIGHLIGHT}
            };
            for (Object[] entry : roles) {
                String hex = colors.optString((String) entry[0], "");
                if (!hex.isBlank()) result = CaptionColorMath.with(result, (CaptionColorMath.Role) entry[1], CaptionColorMath.parseHex(hex));
            }
            if (appearance.has("wordHighlightMode")) {
                result = result.withWordBackgroundStyle(WordBackgroundStyle.fromKey(appearance.optString("wordHighlightMode")));
            }
            return result;
        } catch (Exception ignored) { return fallback; }
    }

    /**
     * Each opacity falls back on its own, so a stored background value can combine with the
     * fallback shadow value.
     */
    public CaptionSurfaceEffects selectedEffects(CaptionSurfaceEffects fallback) {
        JSONObject appearance = selectedAppearance();
        if (appearance == null) return fallback;
        return new CaptionSurfaceEffects(
                appearance.optInt("backgroundOpacityPercent", fallback.backgroundOpacityPercent()),
                appearance.optInt("shadowOpacityPercent", fallback.shadowOpacityPercent()));
    }

    /**
     * Passing the live values as fallbacks means that a color or opacity missing from storage
     * compares as equal. The word style only counts when the live style is not CUSTOM and a mode
     * is stored, matching what capture writes.
     */
    public boolean currentDiffers(CaptionAppearancePalette palette, CaptionSurfaceEffects effects) {
        CaptionAppearancePalette selectedPalette = selectedPalette(palette);
        CaptionSurfaceEffects selectedEffects = selectedEffects(effects);
        if (palette.pendingText() != selectedPalette.pendingText()
                || palette.readText() != selectedPalette.readText()
                || palette.activeText() != selectedPalette.activeText()
                || palette.translationText() != selectedPalette.translationText()
                || palette.translationHighlightText() != selectedPalette.translationHighlightText()
                || (palette.wordBackgroundStyle() != WordBackgroundStyle.CUSTOM
                && selectedAppearance().has("wordHighlightMode")
                && palette.wordBackgroundStyle() != selectedPalette.wordBackgroundStyle())) {
            return true;
        }
        return selectedEffects.backgroundOpacityPercent() != effects.backgroundOpacityPercent()
                || selectedEffects.shadowOpacityPercent() != effects.shadowOpacityPercent();
    }

    /**
     * Works on a copy of local. A scheme that was in base but is gone from remote is removed. A
     * scheme present on both sides takes remote's name if remote changed it from base, and takes
     * remote's changed appearance fields. Remote schemes not in base are imported. A null base
     * treats every remote scheme as new and skips the default-scheme merge.
     */
    public static AndroidAppearanceSchemeLibrary mergePending(
            AndroidAppearanceSchemeLibrary local,
            AndroidAppearanceSchemeLibrary remote,
            AndroidAppearanceSchemeLibrary base
    ) throws Exception {
        AndroidAppearanceSchemeLibrary result = parse(local.json());
        JSONArray localCustoms = result.library.getJSONArray("customSchemes");
        JSONArray remoteCustoms = remote.library.getJSONArray("customSchemes");
        JSONArray baseCustoms = base == null ? new JSONArray() : base.library.getJSONArray("customSchemes");
        for (int index = 0; index < baseCustoms.length(); index++) {
            JSONObject baseScheme = baseCustoms.getJSONObject(index);
            String id = baseScheme.getString("id");
            JSONObject remoteScheme = remote.find(id);
            JSONObject localScheme = result.find(id);
            if (remoteScheme == null) {
                // remove also resets the active id when the removed scheme was active.
                if (localScheme != null) result.remove(id);
            } else if (localScheme != null) {
                if (!baseScheme.optString("name").equals(remoteScheme.optString("name"))) {
                    // The renamed value is passed through uniqueName, so it cannot clash with
                    // another local name.
                    localScheme.put("name", uniqueName(result, remoteScheme.optString("name"), id));
                }
                mergeAndroidAppearanceChanges(
                        localScheme.getJSONObject("savedAppearance"),
                        remoteScheme.getJSONObject("savedAppearance"),
                        baseScheme.getJSONObject("savedAppearance"));
            }
        }
        for (int index = 0; index < remoteCustoms.length(); index++) {
            JSONObject remoteScheme = remoteCustoms.getJSONObject(index);
            String id = remoteScheme.getString("id");
            if (base == null || base.find(id) == null) {
                if (result.find(id) == null) {
                    // Throws instead of dropping the scheme, so the whole merge fails once local
                    // is full.
                    if (localCustoms.length() >= LIMIT) throw new IllegalArgumentException("Account scheme limit reached");
                    // Copies the scheme so the result never shares objects with remote.
                    JSONObject imported = new JSONObject(remoteScheme.toString());
                    imported.put("name", uniqueName(result, imported.getString("name"), id));
                    localCustoms.put(imported);
                }
            }
        }
        if (base != null) {
            mergeAndroidAppearanceChanges(
                    result.library.getJSONObject("builtInDefaultScheme").getJSONObject("savedAppearance"),
                    remote.library.getJSONObject("builtInDefaultScheme").getJSONObject("savedAppearance"),
                    base.library.getJSONObject("builtInDefaultScheme").getJSONObject("savedAppearance"));
        }
        String remoteActiveId = remote.activeId();
        String baseActiveId = base == null ? DEFAULT_ID : base.activeId();
        // Remote's active choice wins only if remote changed it relative to base, with the default
        // standing in when there is no base, and only if that scheme survived the merge.
        if (!remoteActiveId.equals(baseActiveId) && result.find(remoteActiveId) != null) {
            result.activate(remoteActiveId);
        }
        return result;
    }

    /**
     * Returns name unchanged when it is free. Otherwise it tries " (2)" through " (99)", cutting
     * the name so the total stays within 20 code points. For example, a taken 20 code point name
     * gets a 16 code point prefix plus " (2)", and from " (10)" onward the prefix is 15.
     */
    private static String uniqueName(AndroidAppearanceSchemeLibrary library, String name, String id) {
        if (!library.containsName(name, id)) return name;
        for (int number = 2; number < 100; number++) {
            String suffix = " (" + number + ")";
            int limit = Math.max(1, 20 - suffix.length());
            String prefix = name.codePoints().limit(limit).collect(
                    StringBuilder::new,
                    StringBuilder::appendCodePoint,
                    StringBuilder::append).toString();
            String candidate = prefix + suffix;
            if (!library.containsName(candidate, id)) return candidate;
        }
        throw new IllegalArgumentException("Unable to resolve duplicate scheme name");
    }

    /**
     * For each listed key, a remote value that differs from base wins, and otherwise the local
     * value stays. Example: with base 60, remote 80 and local 40, the result is 80. With base 60,
     * remote 60 and local 40, it stays 40. Keys remote lacks are skipped.
     */
    private static void mergeAndroidAppearanceChanges(
            JSONObject local, JSONObject remote, JSONObject base) throws Exception {
        for (String key : new String[] {
                "backgroundOpacityPercent", "shadowOpacityPercent", "wordHighlightMode"
        }) {
            if (remote.has(key) && !Objects.equals(remote.opt(key), base.opt(key))) {
                local.put(key, remote.get(key));
            }
        }
        JSONObject remoteColors = remote.optJSONObject("textColors");
        JSONObject baseColors = base.optJSONObject("textColors");
        JSONObject localColors = local.optJSONObject("textColors");
        // Colors are merged only when both local and remote have textColors. A missing base
        // textColors makes every remote color count as changed.
        if (remoteColors == null || localColors == null) return;
        for (String key : new String[] {
                "originalContext", "originalActive", "currentWord", "translation", "translationHighlight"
        }) {
            Object baseValue = baseColors == null ? null : baseColors.opt(key);
            if (remoteColors.has(key) && !Objects.equals(remoteColors.opt(key), baseValue)) {
                localColors.put(key, remoteColors.get(key));
            }
        }
    }
    /**
     * One entry of items(): builtIn is true only for the default.
     */
    public record Item(String id, String name, boolean builtIn) {}
}
