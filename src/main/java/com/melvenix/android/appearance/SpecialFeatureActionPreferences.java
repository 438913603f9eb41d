/*
 * Keeps feature switches and a shared order counter in one SharedPreferences file opened from the
 * application context. Enabling translation or the Wordbook stamps that feature with the next
 * counter value. wordbookFirst compares the stamps, so the more recently enabled control comes
 * second. onAccountPlan records the last plan and, on Pro, lets
 * NaturalSentencePlanPreferencePolicy set the natural-sentence switch from that plan, the current
 * value and any remembered manual choice.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.content.SharedPreferences;

/** Maintains translation/Wordbook enablement and control display order on Android. */
public final class SpecialFeatureActionPreferences {
  private static final String STORE = "y2_android_special_features_v1";
  private static final String NEXT_ORDER = "action_order_counter";
  private static final String TRANSLATION_ORDER = "translation_action_order";
  private static final String WORDBOOK_ORDER = "wordbook_action_order";
  private static final String TRANSLATION_OPTION = "translation_visibility_enabled";
  private static final String TRANSLATION_HIGHLIGHT = "translation_highlight_enabled";
  private static final String FLOATING_CAPTIONS = "floating_captions_enabled";
  private static final String PORTRAIT_PLAYBACK_CONTROL = "portrait_playback_control_enabled";
  private static final String NATURAL_SENTENCE_PROCESSING = "natural_sentence_processing_enabled";
  private static final String NATURAL_SENTENCE_LAST_PLAN = "natural_sentence_last_plan";
  private static final String NATURAL_SENTENCE_PRO_MANUAL_CHOICE =
      "natural_sentence_pro_manual_choice";

  private final SharedPreferences preferences;

  public SpecialFeatureActionPreferences(Context context) {
    preferences = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    // Features that are already on but have no stamp (order 0) get one here; the Wordbook is
    // stamped first, so when both lack a stamp it gets the lower number.
    if (preferences.getBoolean("wordbook_enabled", false)
        && preferences.getLong(WORDBOOK_ORDER, 0) == 0) {
      markEnabled(WORDBOOK_ORDER);
    }
    if (translationOptionEnabled() && preferences.getLong(TRANSLATION_ORDER, 0) == 0) {
      markEnabled(TRANSLATION_ORDER);
    }
  }

  /** Whether natural-sentence processing is enabled on this device. */
  public boolean naturalSentenceProcessingEnabled() {
    return preferences.getBoolean(NATURAL_SENTENCE_PROCESSING, true);
  }

  public void setNaturalSentenceProcessingEnabled(
      boolean enabled,
      boolean rememberForAccount
  ) {
    // When rememberForAccount is false only the switch changes, and onAccountPlan still finds no
    // stored manual choice.
    SharedPreferences.Editor editor = preferences
        .edit()
        .putBoolean(NATURAL_SENTENCE_PROCESSING, enabled);
    if (rememberForAccount) {
      editor.putBoolean(NATURAL_SENTENCE_PRO_MANUAL_CHOICE, enabled);
    }
    editor.apply();
  }

  /** Records the account plan and, for Pro, applies the natural-sentence plan policy. */
  public void onAccountPlan(boolean isPro) {
    String lastPlan = preferences.getString(NATURAL_SENTENCE_LAST_PLAN, null);
    // A free plan only records "free", writing only when that changes, and leaves the switch
    // alone.
    if (!isPro) {
      if (!"free".equals(lastPlan)) {
        preferences.edit().putString(NATURAL_SENTENCE_LAST_PLAN, "free").apply();
      }
      return;
    }
    // null means no manual choice is stored, which differs from a stored false.
    Boolean manualChoice = null;
    if (preferences.contains(NATURAL_SENTENCE_PRO_MANUAL_CHOICE)) {
      manualChoice = preferences.getBoolean(NATURAL_SENTENCE_PRO_MANUAL_CHOICE, true);
    }
    NaturalSentencePlanPreferencePolicy.ProDecision decision =
        NaturalSentencePlanPreferencePolicy.onPro(
            lastPlan,
            naturalSentenceProcessingEnabled(),
            manualChoice);
    SharedPreferences.Editor editor =
        preferences.edit().putString(NATURAL_SENTENCE_LAST_PLAN, "pro");
    // Both values go out in one apply, and each is written only when it differs from what is
    // stored.
    if (naturalSentenceProcessingEnabled() != decision.enabled()) {
      editor.putBoolean(NATURAL_SENTENCE_PROCESSING, decision.enabled());
    }
    // An existing manual choice is never overwritten here; only a missing one can be filled from
    // the decision.
    if (manualChoice == null && decision.manualChoice() != null) {
      editor.putBoolean(NATURAL_SENTENCE_PRO_MANUAL_CHOICE, decision.manualChoice());
    }
    editor.apply();
  }

  public boolean translationOptionEnabled() {
    return preferences.getBoolean(TRANSLATION_OPTION, false);
  }

  public void setTranslationOptionEnabled(boolean enabled) {
    // Setting the current value again does nothing, so the old stamp stays; turning the option off
    // and on again gives a newer stamp.
    if (translationOptionEnabled() == enabled) {
      return;
    }
    preferences.edit().putBoolean(TRANSLATION_OPTION, enabled).apply();
    if (enabled) {
      markEnabled(TRANSLATION_ORDER);
    }
  }

  public boolean translationHighlightEnabled() {
    return preferences.getBoolean(TRANSLATION_HIGHLIGHT, true);
  }

  public void setTranslationHighlightEnabled(boolean enabled) {
    preferences
        .edit()
        .putBoolean(TRANSLATION_HIGHLIGHT, enabled)
        .apply();
  }

  public boolean floatingCaptionsEnabled() {
    return preferences.getBoolean(FLOATING_CAPTIONS, true);
  }

  public void setFloatingCaptionsEnabled(boolean enabled) {
    preferences.edit().putBoolean(FLOATING_CAPTIONS, enabled).apply();
  }

  public boolean portraitPlaybackControlEnabled() {
    return preferences.getBoolean(PORTRAIT_PLAYBACK_CONTROL, false);
  }

  public void setPortraitPlaybackControlEnabled(boolean enabled) {
    preferences.edit().putBoolean(PORTRAIT_PLAYBACK_CONTROL, enabled).apply();
  }

  /**
   * Every call with true restamps the Wordbook, even when it was already on.
   */
  public void onWordbookEnabledChange(boolean enabled) {
    if (enabled) {
      markEnabled(WORDBOOK_ORDER);
    }
  }

  public long wordbookOrder() {
    return preferences.getLong(WORDBOOK_ORDER, 0);
  }

  public long translationOrder() {
    return preferences.getLong(TRANSLATION_ORDER, 0);
  }

  /** Stamps the key with the next value of the shared order counter. */
  private void markEnabled(String key) {
    // apply updates the in-memory values at once, so a call right after this one sees the new
    // counter; a counter of 4 stamps the key and the counter with 5.
    long next = preferences.getLong(NEXT_ORDER, 0) + 1;
    preferences.edit().putLong(key, next).putLong(NEXT_ORDER, next).apply();
  }

  /** Whether the Wordbook control is shown before the translation control. */
  public static boolean wordbookFirst(
      boolean wordbookEnabled,
      boolean translationOptionEnabled,
      long wordbookOrder,
      long translationOrder
  ) {
    // Wordbook stamped 3 and translation 5 gives true, and 7 and 5 gives false; with translation
    // off an enabled Wordbook always goes first, and equal stamps favour the Wordbook.
    return wordbookEnabled && (!translationOptionEnabled || wordbookOrder <= translationOrder);
  }
}
