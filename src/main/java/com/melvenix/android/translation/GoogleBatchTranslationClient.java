/*
 * Translates lists of sentences through a fixed list of public Google translation endpoints,
 * starting each request at the endpoint that last worked. translate removes duplicates and packs
 * sentences into batches. translateBatch retries a whole batch with sleeps while the failure is
 * retryable. request walks the endpoints in order and retries blank results one sentence at a
 * time. sendAll and send turn transport replies and exceptions into Failure flags, and execute
 * performs the OkHttp call. The preferred endpoint index and the refusal streak are instance state
 * that carries over between calls, and cancel stops in-flight calls so that they surface as
 * InterruptedException.
 */
package com.melvenix.android.translation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/** Cancellable batch client with endpoint failover and bounded retry. */
public final class GoogleBatchTranslationClient {
  /**
   * Order matters: request starts at the preferred index and moves forward modulo the list size,
   * and the stored preferred index is a position in this list. Reordering or resizing the list
   * changes which endpoint a stored index names. The batch flag chooses between one request
   * carrying every sentence, parsed as a flat array, and one request per sentence, parsed as
   * nested segments.
   */
  static final List<Endpoint> ENDPOINTS = List.of(
      new Endpoint("https://translate.googleapis.com/translate_a/t", "gtx", true),
      new Endpoint("https://clients5.google.com/translate_a/t", "dict-chrome-ex", true),
      new Endpoint("https://translate.googleapis.com/translate_a/single", "at", false),
      new Endpoint("https://translate.google.com/translate_a/t", "gtx", true));

  /**
   * challenge is set when the call ended on the verification page; a non-2xx or challenge reply
   * carries an empty body.
   */
  public record Reply(int status, String body, boolean challenge) {
  }

  public record Endpoint(String address, String client, boolean batch) {
  }

  /**
   * retryable lets translateBatch sleep and try the batch again; blocked marks a refusal and feeds
   * refusalStreak in request.
   */
  public static final class Failure extends Exception {
    public final boolean retryable;
    public final boolean blocked;

    Failure(String message, boolean retryable, boolean blocked) {
      super(message);
      this.retryable = retryable;
      this.blocked = blocked;
    }
  }

  /**
   * The package-private constructor takes a fake here, while the public constructors route to
   * execute.
   */
  interface Transport {
    Reply send(Endpoint endpoint, String sourceLanguage, String targetLanguage,
               List<String> sentences) throws Exception;
  }

  private final OkHttpClient http = new OkHttpClient.Builder()
      .connectTimeout(5, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .callTimeout(15, TimeUnit.SECONDS)
      .build();
  private final Transport transport;
  /**
   * Each entry is the sleep before one more attempt, so the array length is the number of extra
   * attempts per batch.
   */
  private final long[] delays;
  private final SharedPreferences preferences;
  /**
   * Index of the last endpoint that answered; it may hold any stored int, which request reduces
   * with floorMod.
   */
  private int preferred;
  /**
   * Grows by one for each request that met a blocked failure, even when a later endpoint then
   * succeeded, and resets to zero on a request that succeeded with no blocked failure before it.
   */
  private int refusalStreak;

  public GoogleBatchTranslationClient(Context context) {
    preferences = context == null ? null
        : context.getSharedPreferences("google_translation", Context.MODE_PRIVATE);
    // A null context leaves preferences null, so the preferred index starts at 0 and is never
    // persisted.
    preferred = preferences == null ? 0
        : preferences.getInt("preferred_endpoint", 0);
    transport = this::execute;
    delays = new long[] {1000, 3000, 7000};
  }

  /**
   * With no persistence and an empty delay array, a retryable failure is rethrown after the first
   * attempt, because attempt 0 already reaches delays.length.
   */
  GoogleBatchTranslationClient(Transport transport) {
    this.transport = transport;
    preferences = null;
    delays = new long[0];
  }

  public GoogleBatchTranslationClient() {
    this((Context) null);
  }

  /**
   * Cancels every call queued or running on this client's dispatcher; execute reports the
   * resulting IOException as InterruptedException.
   */
  public void cancel() {
    http.dispatcher().cancelAll();
  }

  public int refusalStreak() {
    return refusalStreak;
  }

  /**
   * Output has the same length and order as the input: a duplicate is translated once and every
   * copy gets that result, a blank sentence maps to an empty string without a request, and a
   * sentence with no result also maps to an empty string.
   */
  public List<String> translate(List<String> sentences, String source, String target)
      throws Exception {
    // A null entry, or one longer than the 5000-character batch limit below, rejects the whole
    // call before any request is made.
    if (sentences.stream().anyMatch(text -> text == null || text.length() > 5000)) {
      throw new IllegalArgumentException("Invalid translation batch");
    }
    String sourceCode = googleCode(source);
    String targetCode = googleCode(target);
    Map<String, String> results = new HashMap<>();
    // The LinkedHashSet drops duplicates and keeps first-seen order.
    List<String> unique = new ArrayList<>(new LinkedHashSet<>(sentences));
    List<String> batch = new ArrayList<>();
    int batchCharacters = 0;
    for (String sentence : unique) {
      if (sentence.isBlank()) {
        results.put(sentence, "");
        continue;
      }
      // Flushes the current batch before a sentence that would take it past 128 sentences or 5000
      // characters. For example, sentences of 3000 and 2500 characters go out in two requests. The
      // non-empty check keeps a lone sentence of up to 5000 characters from flushing an empty
      // batch.
      if (!batch.isEmpty() && (batch.size() >= 128
          || batchCharacters + sentence.length() > 5000)) {
        translateBatch(batch, sourceCode, targetCode, results);
        batch.clear();
        batchCharacters = 0;
      }
      batch.add(sentence);
      batchCharacters += sentence.length();
    }
    if (!batch.isEmpty()) {
      translateBatch(batch, sourceCode, targetCode, results);
    }
    return sentences.stream()
        .map(sentence -> results.getOrDefault(sentence, ""))
        .collect(Collectors.toList());
  }

  private void translateBatch(List<String> sentences, String source, String target,
                              Map<String, String> results) throws Exception {
    // With the default delays of 1000, 3000 and 7000 ms, a retryable failure allows up to four
    // attempts, with sleeps of 1, 3 and 7 seconds between them. A non-retryable failure, or a
    // failure on the fourth attempt, is rethrown. An interrupt during a sleep ends the loop with
    // InterruptedException.
    for (int attempt = 0;; attempt++) {
      try {
        List<String> translated = request(sentences, source, target);
        // Relies on request returning exactly one result per sentence, in the same order.
        for (int index = 0; index < sentences.size(); index++)
          results.put(sentences.get(index), translated.get(index));
        return;
      } catch (Failure failure) {
        if (!failure.retryable || attempt >= delays.length) throw failure;
        Thread.sleep(delays[attempt]);
      }
    }
  }

  private List<String> request(List<String> sentences, String source, String target)
      throws Exception {
    // floorMod maps a negative or oversized stored index into the list's range.
    int first = Math.floorMod(preferred, ENDPOINTS.size());
    boolean blocked = false;
    boolean retryable = false;
    for (int attempt = 0; attempt < ENDPOINTS.size(); attempt++) {
      // Checked before each endpoint so that an interrupted thread stops failing over.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      int index = (first + attempt) % ENDPOINTS.size();
      Endpoint endpoint = ENDPOINTS.get(index);
      try {
        List<String> results = sendAll(endpoint, source, target, sentences);
        // The endpoint that answered becomes the start for later requests, and the index is also
        // persisted when preferences exist.
        preferred = index;
        if (preferences != null) preferences.edit().putInt("preferred_endpoint", index).apply();
        refusalStreak = blocked ? refusalStreak + 1 : 0;
        // Blank entries are retried one by one on the remaining endpoints.
        for (int sentence = 0; sentence < results.size(); sentence++) {
          if (!results.get(sentence).isBlank()) continue;
          // Tries the other endpoints in list order after the one that answered, sending this
          // sentence alone. Failures are ignored and the first non-blank result wins, so a
          // sentence can still stay blank.
          for (int retry = 1; retry < ENDPOINTS.size(); retry++) {
            Endpoint retryEndpoint = ENDPOINTS.get((index + retry) % ENDPOINTS.size());
            try {
              String result = sendAll(retryEndpoint, source, target,
                  List.of(sentences.get(sentence))).get(0);
              if (!result.isBlank()) {
                results.set(sentence, result);
                break;
              }
            } catch (Failure ignored) {
            }
          }
        }
        return results;
      } catch (Failure failure) {
        blocked |= failure.blocked;
        retryable |= failure.retryable;
        Log.w("Y2GoogleTranslation", "endpoint=" + index + " reason=" + failure.getMessage());
      }
    }
    // Gets here only when every endpoint threw a Failure.
    if (blocked) refusalStreak++;
    // Flags are OR-ed across endpoints. The final failure is retryable if any endpoint failed
    // retryably, and blocked only if some endpoint refused and none was retryable.
    throw new Failure(blocked ? "google_refused_everywhere" : "google_unreachable_everywhere",
        retryable, blocked && !retryable);
  }

  /**
   * Batch endpoints get one request for all sentences; other endpoints get one request per
   * sentence.
   */
  private List<String> sendAll(Endpoint endpoint, String source, String target,
                               List<String> sentences) throws Exception {
    List<String> results = new ArrayList<>();
    try {
      if (endpoint.batch()) {
        results.addAll(parseBatchResponse(send(endpoint, source, target, sentences), sentences.size()));
      } else {
        for (String sentence : sentences) {
          results.add(parseSingleResponse(send(endpoint, source, target, List.of(sentence))));
        }
      }
    } catch (InterruptedException interrupted) {
      // Rethrown unchanged so that cancellation and the flags of an existing Failure are not
      // replaced by the generic cases below.
      throw interrupted;
    } catch (Failure failure) {
      throw failure;
    } catch (IOException exception) {
      // An IOException on an interrupted thread counts as cancellation; any other IOException is a
      // retryable network failure.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      throw new Failure("google_network_" + exception.getClass().getSimpleName(), true, false);
    } catch (Exception exception) {
      // JSON and parse errors, such as a length mismatch, become a non-retryable blocked failure.
      throw new Failure("google_invalid_response", false, true);
    }
    // An all-blank reply counts as a refusal, so request fails over to the next endpoint.
    if (results.stream().allMatch(result -> result.isBlank()))
      throw new Failure("google_blank_response", false, true);
    return results;
  }

  private String send(Endpoint endpoint, String source, String target,
                      List<String> sentences) throws Exception {
    Reply reply = transport.send(endpoint, source, target, sentences);
    if (reply.challenge()) throw new Failure("google_verification_required", false, true);
    // A 5xx status is retryable, while 403, 429 and any 3xx count as blocked. Other statuses, such
    // as 404, are neither, so if every endpoint returns them the batch fails at once as
    // unreachable.
    if (reply.status() < 200 || reply.status() >= 300) {
      boolean blocked = reply.status() == 403 || reply.status() == 429
          || reply.status() >= 300 && reply.status() < 400;
      throw new Failure("google_http_" + reply.status(), reply.status() >= 500, blocked);
    }
    return reply.body();
  }

  /**
   * Sentences go as repeated q form fields in a POST body, and single endpoints also get dt=t.
   * requireNonNull throws if the address does not parse.
   */
  static Request buildRequest(Endpoint endpoint, String source, String target,
                              List<String> sentences) {
    HttpUrl.Builder url = Objects.requireNonNull(HttpUrl.parse(endpoint.address()))
        .newBuilder()
        .addQueryParameter("client", endpoint.client())
        .addQueryParameter("sl", source)
        .addQueryParameter("tl", target);
    if (!endpoint.batch()) url.addQueryParameter("dt", "t");
    FormBody.Builder form = new FormBody.Builder();
    sentences.forEach(sentence -> form.add("q", sentence));
    return new Request.Builder().url(url.build()).post(form.build()).build();
  }

  private Reply execute(Endpoint endpoint, String source, String target,
                        List<String> sentences) throws Exception {
    Log.i("Y2GoogleTranslation", "request host="
        + Objects.requireNonNull(HttpUrl.parse(endpoint.address())).host()
        + " batch=" + sentences.size() + " single=" + !endpoint.batch());
    Call call = http.newCall(buildRequest(endpoint, source, target, sentences));
    try (Response response = call.execute()) {
      // OkHttp follows redirects, so the final request URL shows whether the call ended on the
      // verification page checked here.
      boolean challenge = response.request().url().host().equals("www.google.com")
          && response.request().url().encodedPath().startsWith("/sorry/");
      Log.i("Y2GoogleTranslation", "response status=" + response.code()
          + " challenge=" + challenge);
      if (!response.isSuccessful() || challenge) {
        return new Reply(response.code(), "", challenge);
      }
      if (response.body() == null) return new Reply(response.code(), "", false);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream stream = response.body().byteStream()) {
        byte[] buffer = new byte[8192];
        for (int count; (count = stream.read(buffer)) != -1;) {
          // Stops once the body would pass 1,048,576 bytes. This Failure is not an IOException, so
          // it passes through the catch below and sendAll rethrows it as blocked.
          if (output.size() + count > 1_048_576)
            throw new Failure("google_response_too_large", false, true);
          output.write(buffer, 0, count);
        }
      }
      return new Reply(response.code(), new String(output.toByteArray(), StandardCharsets.UTF_8),
          false);
    } catch (IOException exception) {
      // A call stopped by cancel() is reported as cancellation, not as a retryable network failure.
      if (call.isCanceled()) throw new InterruptedException();
      throw exception;
    }
  }

  /**
   * Each element must be a string, or an array whose first element is a string; for example
   * ["Hola", ["Mundo", "x"]] yields Hola and Mundo. Any other element yields an empty entry, which
   * request then retries alone. A length mismatch throws.
   */
  public static List<String> parseBatchResponse(String body, int expectedSize) throws Exception {
    JSONArray array = new JSONArray(body);
    if (array.length() != expectedSize)
      throw new IllegalArgumentException("google_response_mismatch");
    List<String> values = new ArrayList<>();
    for (int index = 0; index < expectedSize; index++) {
      Object value = array.opt(index);
      if (value instanceof JSONArray nested) value = nested.opt(0);
      values.add(value instanceof String text ? text.trim() : "");
    }
    return values;
  }

  /**
   * Joins the first element of each segment inside the array at index 0. For example, [[["Hola
   * ","a"],["mundo","b"]]] yields "Hola mundo". A missing first array yields an empty string.
   */
  public static String parseSingleResponse(String body) throws Exception {
    JSONArray segments = new JSONArray(body).optJSONArray(0);
    if (segments == null) return "";
    StringBuilder text = new StringBuilder();
    for (int index = 0; index < segments.length(); index++) {
      JSONArray segment = segments.optJSONArray(index);
      Object value = segment == null ? null : segment.opt(0);
      if (value instanceof String fragment) text.append(fragment);
    }
    return text.toString().trim();
  }

  /**
   * A Failure reports its reason code; any other exception reports only its class name.
   */
  public static String diagnosticReason(Exception exception) {
    return exception instanceof Failure ? exception.getMessage()
        : exception.getClass().getSimpleName();
  }

  /**
   * zh-Hant and zh-TW both map to zh-TW, ignoring case. Null or blank becomes auto, and any other
   * tag passes through unchanged.
   */
  public static String googleCode(String languageTag) {
    if ("zh-Hant".equalsIgnoreCase(languageTag) || "zh-TW".equalsIgnoreCase(languageTag)) {
      return "zh-TW";
    }
    return languageTag == null || languageTag.isBlank() ? "auto" : languageTag;
  }
}
