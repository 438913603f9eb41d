/*
 * Translates sentences with per-backend disk caches in front of two backends. It tries cached
 * Google results first, then the Google batch client for the misses, then cached on-device
 * results, then the ML Kit on-device translator for whatever is still missing. A result is stored
 * and cached only when it is non-blank. After a Google failure that is not cancellation, Google is
 * skipped for 120 seconds on the injected clock. Output keeps the input order and length, with an
 * empty string for any sentence that no backend translated.
 */
package com.melvenix.android.translation;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

public final class SentenceTranslationEngine {
  private final GoogleBatchTranslationClient google;
  private final TranslationResultCache googleCache;
  private final TranslationResultCache deviceCache;
  private final DeviceTranslator device;
  private final LongSupplier clock;
  /**
   * Clock reading before which Google is not called; it is set only when a Google call fails, and
   * starts at 0.
   */
  private long recheckGoogleAt;

  /**
   * The package-private constructor injects a fake here; the public one uses onDevice.
   */
  interface DeviceTranslator {
    List<String> translate(List<String> sentences, String source, String target) throws Exception;
  }

  public SentenceTranslationEngine(Context context) {
    device = this::onDevice;
    clock = System::nanoTime;
    google = new GoogleBatchTranslationClient(context);
    googleCache = new TranslationResultCache(new File(context.getCacheDir(),
        "translations/google"));
    deviceCache = new TranslationResultCache(new File(context.getCacheDir(),
        "translations/device"));
  }

  /**
   * Keeps the two caches in google and device subdirectories of cacheDir.
   */
  SentenceTranslationEngine(GoogleBatchTranslationClient google, File cacheDir,
                            DeviceTranslator device, LongSupplier clock) {
    this.google = google;
    this.device = device;
    this.clock = clock;
    googleCache = new TranslationResultCache(new File(cacheDir, "google"));
    deviceCache = new TranslationResultCache(new File(cacheDir, "device"));
  }

  /**
   * Reaches only the Google client; the device path stops through thread interrupts checked
   * between sentences.
   */
  public void cancel() {
    google.cancel();
  }

  public List<String> translate(List<String> sentences, String source,
                                String target) throws Exception {
    // The codes are normalised once and serve as cache keys and as input to both backends, so
    // zh-Hant and zh-TW requests share cache entries.
    String sourceCode = GoogleBatchTranslationClient.googleCode(source);
    String targetCode = GoogleBatchTranslationClient.googleCode(target);
    Map<String, String> results = new HashMap<>();
    List<String> missing = new ArrayList<>();
    for (String sentence : new LinkedHashSet<>(sentences)) {
      String cached = googleCache.get(sourceCode, targetCode, sentence);
      if (cached != null) results.put(sentence, cached);
      else missing.add(sentence);
    }
    // After a Google failure, Google is skipped until the recheck time passes.
    if (!missing.isEmpty() && clock.getAsLong() >= recheckGoogleAt) {
      try {
        List<String> googleResults = google.translate(missing, sourceCode, targetCode);
        for (int index = 0; index < missing.size(); index++)
          if (!googleResults.get(index).isBlank()) {
            results.put(missing.get(index), googleResults.get(index));
            googleCache.put(sourceCode, targetCode, missing.get(index),
                googleResults.get(index));
          }
        Log.i("Y2GoogleTranslation", "engine=google translated=" + results.size());
      } catch (InterruptedException cancelled) {
        throw cancelled;
      } catch (Exception failed) {
        // An interrupted thread ends the call as cancelled instead of starting the back-off.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        // For example, a failure at a clock reading of 10 s sets the recheck to 130 s, and calls
        // before then go straight to the device path.
        recheckGoogleAt = clock.getAsLong() + TimeUnit.SECONDS.toNanos(120);
        Log.w("Y2GoogleTranslation", "engine=google fallback=device reason="
            + GoogleBatchTranslationClient.diagnosticReason(failed));
      }
    }
    List<String> deviceInput = new ArrayList<>();
    for (String sentence : missing)
      if (!results.containsKey(sentence)) {
        String cached = deviceCache.get(sourceCode, targetCode, sentence);
        if (cached != null) results.put(sentence, cached);
        else deviceInput.add(sentence);
      }
    if (!deviceInput.isEmpty()) {
      try {
        List<String> deviceResults = device.translate(deviceInput, sourceCode, targetCode);
        for (int index = 0; index < deviceInput.size(); index++)
          if (!deviceResults.get(index).isBlank()) {
            results.put(deviceInput.get(index), deviceResults.get(index));
            deviceCache.put(sourceCode, targetCode, deviceInput.get(index),
                deviceResults.get(index));
          }
      } catch (InterruptedException cancelled) {
        throw cancelled;
      } catch (Exception failed) {
        Log.w("Y2GoogleTranslation", "engine=device failed=" + failed.getClass().getSimpleName());
        // The device failure is swallowed when any sentence already has a result, including one
        // from the Google cache, and partial output is returned. It is rethrown only when nothing
        // was translated.
        if (results.isEmpty()) throw failed;
      }
    }
    return sentences.stream()
        .map(sentence -> results.getOrDefault(sentence, ""))
        .collect(Collectors.toList());
  }

  /**
   * Unsupported tags throw, and a same-language pair returns the input unchanged without loading a
   * model. The translator is closed after every call, so the model download check is awaited each
   * time, up to 45 seconds, and each sentence waits up to 15 seconds.
   */
  private List<String> onDevice(List<String> sentences, String source,
                                String target) throws Exception {
    String sourceCode = TranslateLanguage.fromLanguageTag(source);
    String targetCode = TranslateLanguage.fromLanguageTag(target);
    if (sourceCode == null || targetCode == null)
      throw new IllegalArgumentException("Unsupported device language");
    if (sourceCode.equals(targetCode)) return sentences;
    try (Translator translator = Translation.getClient(new TranslatorOptions.Builder()
        .setSourceLanguage(sourceCode)
        .setTargetLanguage(targetCode)
        .build())) {
      Log.i("Y2GoogleTranslation", "engine=device model_preparing source="
          + sourceCode + " target=" + targetCode);
      Tasks.await(translator.downloadModelIfNeeded(new DownloadConditions.Builder().build()),
          45, TimeUnit.SECONDS);
      Log.i("Y2GoogleTranslation", "engine=device model_ready");
      List<String> results = new ArrayList<>();
      for (String sentence : sentences) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        results.add(Tasks.await(translator.translate(sentence), 15, TimeUnit.SECONDS));
      }
      Log.i("Y2GoogleTranslation", "engine=device translated=" + results.size());
      return results;
    }
  }
}
