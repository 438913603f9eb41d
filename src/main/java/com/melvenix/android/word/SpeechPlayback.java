/*
 * Plays a text aloud, first as Google MP3 audio and otherwise through the platform TextToSpeech
 * engine. speak captures a generation token and fetches every SpeechTextChunks piece on one
 * background thread, or reuses the last list that played. It then writes each piece in turn to one
 * cache file and plays it with a MediaPlayer on the main looper, moving to the next piece on
 * completion. A failed fetch, write or player step hands the whole text to the system voice. Every
 * task and callback compares its token with generation, which stop increments, so work from an
 * older request drops out.
 */
package com.melvenix.android.word;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serializes a generation-tagged Google MP3 playback pipeline with a system
 * voice fallback for failed network, cache, decoder, or initialization steps.
 */
public final class SpeechPlayback {

    private final Context application;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Y2WordPronunciation");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * One file reused for every chunk: each write replaces the previous chunk before its player is
     * prepared.
     */
    private final File playbackFile;
    private final GoogleWordSpeech google = new GoogleWordSpeech();
    private TextToSpeech speech;
    private MediaPlayer player;
    /**
     * Volatile because the background thread reads it to drop stale work; only stop changes it.
     */
    private volatile int generation;
    /**
     * Set from speak until sound actually starts, and used with pendingText and pendingLanguage to
     * ignore a repeat tap of the same request.
     */
    private boolean preparing;
    private boolean disposed;
    private String pendingText;
    private String pendingLanguage;
    /**
     * Chunks of the last Google audio that reached playback, keyed by cachedText and
     * cachedLanguage.
     */
    private List<byte[]> cachedMp3;
    private String cachedText;
    private String cachedLanguage;

    public SpeechPlayback(Context context) {
        application = context.getApplicationContext();
        playbackFile = new File(application.getCacheDir(),
                "y2-word-pronunciation.mp3");
    }

    void speak(String text, String languageTag) {
        if (disposed || text == null || text.isBlank()) return;
        String request = text.trim();
        // A repeat of the request still being prepared is ignored instead of restarting it; once
        // sound has started, the same text plays again from the beginning.
        if (preparing && request.equals(pendingText)
                && Objects.equals(languageTag, pendingLanguage))
            return;
        // stop bumps generation and cancels the in-flight fetch, so the token read next belongs to
        // this request alone.
        stop();
        int token = generation;
        preparing = true;
        pendingText = request;
        pendingLanguage = languageTag;
        // Reuse needs the same trimmed text and the same language tag, compared with
        // Objects.equals so two null tags match.
        List<byte[]> cachedCopy = request.equals(cachedText)
                && Objects.equals(languageTag, cachedLanguage)
                ? cachedMp3 : null;
        io.execute(() -> {
            List<byte[]> chunks = cachedCopy;
            if (chunks == null) {
                List<byte[]> fetched = new ArrayList<>();
                for (String segment : SpeechTextChunks.split(request)) {
                    // Checked between chunks so a stop halts the rest of the fetch loop.
                    if (generation != token) return;
                    byte[] bytes = google.fetch(segment, languageTag);
                    // One failed chunk discards the whole list: the system voice then speaks the
                    // entire text rather than mixing sources.
                    if (bytes == null) { fetched.clear(); break; }
                    fetched.add(bytes);
                }
                chunks = fetched.isEmpty() ? null : List.copyOf(fetched);
            }
            List<byte[]> audio = chunks;
            if (generation != token) return;
            if (audio == null) {
                main.post(() -> { if (generation == token)
                    startSystemVoice(request, languageTag, token); });
                return;
            }
            main.post(() -> {
                if (generation != token) return;
                // The cache is filled only when playback begins on the main looper; a later player
                // failure clears it again.
                cachedText = request;
                cachedLanguage = languageTag;
                cachedMp3 = audio;
                playSegment(request, languageTag, token, audio, 0);
            });
        });
    }

    private void playSegment(String text, String languageTag, int token,
                             List<byte[]> audio, int index) {
        if (generation != token || index >= audio.size()) return;
        io.execute(() -> {
            if (generation != token) return;
            try {
                // Written on the background thread; the player is created only after the write, on
                // the main looper.
                Files.write(playbackFile.toPath(), audio.get(index));
            } catch (Exception ignored) {
                main.post(() -> {
                    if (generation == token) startSystemVoice(text, languageTag, token);
                });
                return;
            }
            main.post(() -> {
                if (generation != token) return;
                playRecording(text, languageTag, token, audio, index);
            });
        });
    }

    private void playRecording(String text, String languageTag, int token,
                               List<byte[]> audio, int index) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(playbackFile.getAbsolutePath());
            // Listeners compare against the current player because releasePlayer nulls that field
            // before releasing, so callbacks from a released player do nothing.
            player.setOnPreparedListener(prepared -> {
                if (generation != token || player != prepared) return;
                try {
                    prepared.start();
                    // preparing clears only once sound starts, so taps during preparation are
                    // still deduplicated.
                    preparing = false;
                } catch (Exception ignored) {
                    failRecordingAndFallback(text, languageTag, token);
                }
            });
            player.setOnErrorListener((failed, what, extra) -> {
                if (generation == token && player == failed) {
                    failRecordingAndFallback(text, languageTag, token);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.setOnCompletionListener(completed -> {
                if (player != completed) return;
                releasePlayer();
                // No token check here; playSegment performs it before scheduling the next chunk.
                if (index + 1 < audio.size()) {
                    playSegment(text, languageTag, token, audio, index + 1);
                }
            });
            player.prepareAsync();
        } catch (Exception ignored) {
            failRecordingAndFallback(text, languageTag, token);
        }
    }

    private void failRecordingAndFallback(String text, String languageTag,
                                          int token) {
        releasePlayer();
        // Do not cache a bad MP3; the next tap can retry the network.
        cachedMp3 = null;
        cachedText = null;
        cachedLanguage = null;
        startSystemVoice(text, languageTag, token);
    }

    private void startSystemVoice(String text, String languageTag, int token) {
        if (generation != token) return;
        try {
            // The init status is handled on the main looper, where speech being null means stop or
            // failSpeech released the engine in the meantime.
            speech = new TextToSpeech(application, status -> main.post(() -> {
                if (generation != token || speech == null) return;
                try {
                    if (status != TextToSpeech.SUCCESS) {
                        failSpeech(token); return;
                    }
                    Locale locale = systemLocale(languageTag);
                    // setLanguage results below LANG_AVAILABLE mean missing data or no support for
                    // that locale.
                    if (locale == null || speech.setLanguage(locale)
                            < TextToSpeech.LANG_AVAILABLE) {
                        failSpeech(token); return;
                    }
                    speech.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    speech.setOnUtteranceProgressListener(
                            new UtteranceProgressListener() {
                        @Override public void onStart(String utteranceId) {
                            main.post(() -> {
                                if (generation == token) preparing = false;
                            });
                        }

                        @Override public void onDone(String utteranceId) { }

                        @Override public void onError(String utteranceId) {
                            main.post(() -> {
                                if (generation == token) failSpeech(token);
                            });
                        }

                        @Override public void onError(String utteranceId,
                                                      int errorCode) {
                            onError(utteranceId);
                        }
                    });
                    if (speech.speak(text, TextToSpeech.QUEUE_FLUSH,
                            null, "y2-word-" + token) == TextToSpeech.ERROR) {
                        failSpeech(token);
                    }
                } catch (Exception ignored) {
                    failSpeech(token);
                }
            }));
        } catch (Exception ignored) {
            failSpeech(token);
        }
    }

    /**
     * Unlike googleLanguage, regional Chinese tags such as zh-HK pass through; only a zh with no
     * country is mapped, zh-Hant to Locale.TAIWAN and plain zh to Locale.CHINA.
     */
    private static Locale systemLocale(String appTag) {
        if (appTag == null || appTag.isBlank()) return null;
        Locale locale = Locale.forLanguageTag(appTag.replace('_', '-'));
        if (locale.getLanguage().isBlank()
                || locale.getLanguage().equals("und")) return null;
        if (locale.getLanguage().equals("zh")
                && locale.getCountry().isBlank()) {
            locale = locale.getScript().equals("Hant")
                    ? Locale.TAIWAN : Locale.CHINA;
        }
        return locale;
    }

    /**
     * No further fallback follows: after a system voice failure the request ends silently.
     */
    private void failSpeech(int token) {
        if (generation != token) return;
        preparing = false;
        releaseSpeech();
    }

    /**
     * Invalidates every pending task and callback of the current request before releasing the
     * player and the engine.
     */
    public void stop() {
        generation++;
        google.cancel();
        preparing = false;
        pendingText = null;
        pendingLanguage = null;
        releasePlayer();
        releaseSpeech();
    }

    private void releasePlayer() {
        MediaPlayer current = player;
        if (current == null) return;
        player = null;
        try { current.release(); } catch (Exception ignored) { }
    }

    private void releaseSpeech() {
        TextToSpeech current = speech;
        if (current == null) return;
        speech = null;
        try {
            current.stop();
            current.shutdown();
        } catch (Exception ignored) { }
    }

    /**
     * Repeat calls do nothing, and afterwards speak returns at once. shutdownNow interrupts the
     * background thread, which GoogleWordSpeech.fetch checks between attempts.
     */
    public void close() {
        if (disposed) return;
        disposed = true;
        stop();
        io.shutdownNow();
        playbackFile.delete();
        cachedMp3 = null;
    }
}
