// Stand-in for ML Kit's on-device translator. The on-device model is what no served package can
// run here, so it translates word by word with the stand-ins' word list, keeping unknown words.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.melvenix.stubs.StubWords;

import java.io.Closeable;

public final class Translator implements Closeable {
    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    /** The word list is the model, always present. */
    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        return Tasks.forResult(null);
    }

    public Task<String> translate(String text) {
        return Tasks.forResult(StubWords.translate(text, options.target));
    }

    @Override
    public void close() {}
}
