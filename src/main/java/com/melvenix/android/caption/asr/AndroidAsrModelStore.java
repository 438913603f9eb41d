/*
 * Manages the on-device speech-recognition model files. It reads a bundled JSON manifest that
 * gives the name, byte size and SHA-256 of each file for the chosen variant. It stores those files
 * under a directory named by the manifest version and checks each one by size and hash. Checks and
 * downloads run one at a time on a single daemon worker thread. Volatile flags stop a duplicate
 * check or download from starting, and `previouslyVerified` caches a full successful verification
 * until the variant changes. The variant and the enabled switch persist in the "y2_asr"
 * preferences. `close()` interrupts the worker, and after that, new checks and downloads are
 * ignored.
 */
package com.melvenix.android.caption.asr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidAsrModelStore {
    private static final String TAG = "Y2LocalASR";
    private final Context context;
    /**
     * A single thread makes checks and downloads run in order, never at once. As a daemon thread
     * it does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "Y2AsrDownload");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;
    private volatile boolean downloading;
    private volatile boolean checking;
    private String version;
    private String variant;
    private List<Weight> weights;
    /**
     * This is set by a full pass of `ready()` or by a completed download, and cleared by
     * `selectVariant`. When it is true, `ready()` skips all hashing.
     */
    private volatile boolean previouslyVerified;

    public AndroidAsrModelStore(Context context) {
        // The application context is kept so the store does not hold a shorter-lived context.
        this.context = context.getApplicationContext();
        loadVariant(this.context.getSharedPreferences("y2_asr", Context.MODE_PRIVATE)
                .getString("variant", "int8"));
    }

    public String version() { return version; }
    public String variant() { return variant; }
    public boolean checking() { return checking; }
    /**
     * Sums the manifest byte counts and rounds to mebibytes. For example, 150,000,000 bytes gives
     * 143.05, which rounds to 143.
     */
    public long downloadMegabytes() {
        return Math.round(weights.stream().mapToLong(Weight::bytes).sum() / 1048576.0);
    }

    /**
     * The worker reads `version` and `weights`, so swapping them mid-job is refused. Local
     * recognition is switched off because the new variant's files have not been verified. The
     * stored value is the normalized variant, not the raw argument.
     */
    public void selectVariant(String selected) {
        if (downloading || checking) throw new IllegalStateException("asr_model_busy");
        setEnabled(false);
        loadVariant(selected);
        previouslyVerified = false;
        context.getSharedPreferences("y2_asr", Context.MODE_PRIVATE)
                .edit().putString("variant", variant).apply();
    }

    // Reads the bundled manifest entry for the chosen variant; anything but "fp32" falls back to "int8".
    private void loadVariant(String selected) {
        variant = "fp32".equals(selected) ? "fp32" : "int8";
        try (InputStream input = context.getAssets().open("asr/models.json")) {
            JSONObject selectedVariant = new JSONObject(new String(input.readAllBytes(),
                    StandardCharsets.UTF_8)).getJSONObject(variant);
            version = selectedVariant.getString("version");
            JSONArray files = selectedVariant.getJSONArray("files");
            ArrayList<Weight> selectedWeights = new ArrayList<>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                selectedWeights.add(new Weight(file.getString("name"), file.getLong("bytes"),
                        file.getString("sha256")));
            }
            // Any read or JSON error below is rethrown, so a bad manifest also makes the
            // constructor throw.
            weights = List.copyOf(selectedWeights);
        } catch (Exception exception) {
            throw new IllegalStateException("asr_model_manifest_invalid", exception);
        }
    }

    public boolean enabled() {
        return context.getSharedPreferences("y2_asr", Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        context.getSharedPreferences("y2_asr", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
    }

    /**
     * Only the two known names pass, so the argument cannot point outside the model directory.
     * Files live under `filesDir/asr/<version>/`, so a new manifest version uses a fresh
     * directory.
     */
    public File modelFile(String name) {
        if (!name.equals("encoder.onnx") && !name.equals("decoder_qk.onnx")) {
            throw new IllegalArgumentException("invalid ASR model name");
        }
        return new File(new File(context.getFilesDir(), "asr/" + version), name);
    }

    /**
     * A size mismatch returns before any hashing. Any I/O or digest error counts as a mismatch
     * rather than propagating.
     */
    private static boolean matches(File file, Weight expected) {
        if (!file.isFile() || file.length() != expected.bytes()) return false;
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) >= 0;) digest.update(buffer, 0, read);
            return hex(digest.digest()).equals(expected.sha256());
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Hashes every file on the calling thread unless the cache is set, and stops at the first file
     * that fails.
     */
    public boolean ready() {
        if (previouslyVerified) return true;
        for (Weight weight : weights) {
            if (!matches(modelFile(weight.name()), weight)) return false;
        }
        previouslyVerified = true;
        return true;
    }

    public boolean verifiedReady() {
        return previouslyVerified;
    }

    /**
     * The call is dropped if the store is closed or a check is already pending. The listener runs
     * on the worker thread.
     */
    public void checkInBackground(Consumer<Boolean> listener) {
        if (closed || checking) return;
        checking = true;
        worker.execute(() -> {
            boolean ready = ready();
            checking = false;
            listener.accept(ready);
        });
    }

    public boolean downloading() { return downloading; }

    // Downloads each missing model file to a ".download" copy, verifies size and SHA-256, then moves it in place.
    public void download(Progress progress) {
        if (downloading || closed) return;
        downloading = true;
        worker.execute(() -> {
            try {
                // The total covers every file, including ones already present, so progress
                // reflects the whole set.
                long total = weights.stream().mapToLong(Weight::bytes).sum();
                long completedBytes = 0;
                for (Weight weight : weights) {
                    if (closed) throw new IllegalStateException("asr_download_stopped");
                    File target = modelFile(weight.name());
                    // A file that already verifies is skipped, and its bytes count as done for
                    // progress.
                    if (matches(target, weight)) { completedBytes += weight.bytes(); continue; }
                    if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
                        throw new IllegalStateException("asr_model_directory_unavailable");
                    }
                    File partial = new File(target.getParentFile(), weight.name() + ".download");
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            "https://cdn.models.example/assets/" + version + "/" + weight.name())
                            .openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // Redirects are not followed, so a redirect response fails the non-200 check
                    // below.
                    connection.setInstanceFollowRedirects(false);
                    // Asking for no content encoding keeps the received bytes equal to what the
                    // manifest size and hash describe.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IllegalStateException("asr_http_" + connection.getResponseCode());
                        }
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        long written = 0;
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream output = new FileOutputStream(partial)) {
                            byte[] buffer = new byte[65536];
                            long lastPercent = -1;
                            for (int read; (read = input.read(buffer)) != -1;) {
                                // Checked on each buffer, so `close()` or an interrupt stops a
                                // transfer that is in progress.
                                if (closed || Thread.currentThread().isInterrupted()) {
                                    throw new IllegalStateException("asr_download_stopped");
                                }
                                written += read;
                                // Aborts as soon as the server sends more than the manifest size,
                                // instead of writing an oversized file.
                                if (written > weight.bytes()) {
                                    throw new IllegalStateException("asr_model_size_exceeded");
                                }
                                digest.update(buffer, 0, read);
                                output.write(buffer, 0, read);
                                // Progress is capped at 99 until every file is stored, and it is
                                // only reported when it rises. Example: 100 MB done of 200 MB,
                                // plus 50 MB written, gives 75.
                                long percent = Math.min(99, (completedBytes + written) * 100 / total);
                                if (percent > lastPercent) {
                                    lastPercent = percent;
                                    progress.onUpdate((int) percent, null);
                                }
                            }
                            // Flushes the data to disk before the file is renamed into place.
                            output.getFD().sync();
                        }
                        if (written != weight.bytes() || !hex(digest.digest()).equals(weight.sha256())) {
                            throw new IllegalStateException("asr_model_checksum_mismatch");
                        }
                        // If the rename fails, the existing target is deleted and the rename tried
                        // once more. Only if that also fails is the store step reported as failed.
                        if (!partial.renameTo(target) && (!target.delete() || !partial.renameTo(target))) {
                            throw new IllegalStateException("asr_model_store_failed");
                        }
                        completedBytes += written;
                    } finally {
                        connection.disconnect();
                        // After a successful rename the partial file no longer exists; on failure
                        // this removes the leftover.
                        partial.delete();
                    }
                }
                // Every file either matched already or was downloaded and verified in this run.
                previouslyVerified = true;
                progress.onUpdate(100, null);
            } catch (Exception exception) {
                Log.w(TAG, "Whisper model download failed", exception);
                // -1 signals failure, and the exception message is passed as the error text.
                progress.onUpdate(-1, exception.getMessage());
            } finally {
                // Cleared on success or failure, so a later call can start a new download.
                downloading = false;
            }
        });
    }

    /**
     * `shutdownNow` interrupts the running job and discards queued ones without running them.
     */
    public void close() {
        closed = true;
        worker.shutdownNow();
    }

    /**
     * Lowercase hex with two characters per byte, for example 0x3f becomes "3f", to match the
     * manifest's hash strings.
     */
    private static String hex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 255;
            output[i * 2] = digits[value >>> 4];
            output[i * 2 + 1] = digits[value & 15];
        }
        return new String(output);
    }
    private record Weight(String name, long bytes, String sha256) {}
    /**
     * Receives either a 0–100 percent with a null error, or -1 with a message. It is called on the
     * worker thread.
     */
    public interface Progress { void onUpdate(int percent, String error); }
}
