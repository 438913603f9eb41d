package com.melvenix.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvenix.android.MainActivity;
import com.melvenix.android.appearance.CaptionPresetSample;
import com.melvenix.android.caption.ui.HighlightedWordTextView;
import com.melvenix.android.caption.ui.StableCurrentWordSpan;
import com.melvenix.stubs.StubServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as its users do and finds what it shows. */
public final class App {
    public static final Path SAMPLE = Path.of("stubs/captions/sample.json3");
    public static final Path UNPUNCTUATED = Path.of("stubs/captions/unpunctuated.json3");
    public final ActivityController<MainActivity> controller;

    private App(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static App start(String url) throws Exception {
        StubServer.start();
        return new App(url == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public MainActivity activity() {
        return controller.get();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view of the type in the window, visible or not. */
    public <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), type, found);
        return found;
    }

    /** The shown TextView whose text is exactly this, or null. */
    public TextView text(String exact) {
        for (TextView view : all(TextView.class)) {
            if (view.getText().toString().equals(exact) && view.isShown()) return view;
        }
        return null;
    }

    /** The caption card's original line (not the appearance sample's). */
    public TextView card() {
        return all(HighlightedWordTextView.class).stream()
                .filter(view -> view.isShown() && !view.getText().toString().equals(CaptionPresetSample.ORIGINAL))
                .findFirst().orElse(null);
    }

    public String cardText() {
        TextView card = card();
        return card == null ? null : card.getText().toString();
    }

    /** The word the card highlights as current, or null. */
    public String currentWord() {
        TextView card = card();
        if (card == null || !(card.getText() instanceof Spanned spanned)) return null;
        StableCurrentWordSpan[] spans = spanned.getSpans(0, spanned.length(), StableCurrentWordSpan.class);
        return spans.length == 0 ? null
                : spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    public void close() {
        controller.pause().stop().destroy();
        idle();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), type, found);
        }
    }
}
