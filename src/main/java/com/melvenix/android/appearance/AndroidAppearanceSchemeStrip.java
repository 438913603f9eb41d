/*
 * Shows the saved appearance schemes as a horizontal strip of chips, with a trailing "+" chip, and
 * keeps that list in step with local storage and, when signed in, a server. Selecting, adding,
 * renaming or deleting a scheme changes the in-memory library, passes the chosen palette and
 * effects to the apply callback, and saves through the cache for the current scope. Edits to the
 * live appearance are folded into the selected scheme only when settings close, another scheme is
 * chosen, or the account changes. Server syncs run on a single background thread and post results
 * back to the main looper. The generation and revision counters discard results that no longer
 * match local state.
 */
package com.melvenix.android.appearance;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

final class AndroidAppearanceSchemeStrip {
    private final Context context;
    private final LinearLayout row;
    private final AndroidAppearanceSchemeClient client = new AndroidAppearanceSchemeClient();
    /**
     * One thread, so at most one fetch-and-save runs at a time. Results always come back through
     * main.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Supplier<CaptionAppearancePalette> palette;
    private final Supplier<CaptionSurfaceEffects> effects;
    private final Supplier<ReaderSurfaceTheme> theme;
    private final Supplier<String> locale;
    private final BiConsumer<CaptionAppearancePalette, CaptionSurfaceEffects> apply;
    private final AndroidAppearanceSchemeCache cache;
    /**
     * Starts as a supplier of null, so sync fails its token check until a real supplier is set.
     */
    private Supplier<String> bearer = () -> null;
    private AndroidAppearanceSchemeLibrary library;
    /**
     * Either "anonymous" or "account:" plus the normalized identity key. It is volatile because
     * the posted result check reads it alongside generation.
     */
    private volatile String scope = "anonymous";
    private boolean account;
    private boolean syncedForAccount;
    private boolean syncInFlight;
    private boolean holdMutations;
    private boolean liveAppearanceEdited;
    /**
     * Bumped on every account switch. Work started under an older value drops its result instead
     * of writing into the new scope.
     */
    private volatile long generation;
    /**
     * Counts local library mutations. A sync compares the value it captured at start with the
     * current one to tell whether its result is stale.
     */
    private volatile long revision;

    AndroidAppearanceSchemeStrip(Context context, LinearLayout parent,
                                 Supplier<CaptionAppearancePalette> palette, Supplier<CaptionSurfaceEffects> effects,
                                 Supplier<ReaderSurfaceTheme> theme, Supplier<String> locale,
                                 BiConsumer<CaptionAppearancePalette, CaptionSurfaceEffects> apply) {
        this.context = context;
        this.palette = palette;
        this.effects = effects;
        this.theme = theme;
        this.locale = locale;
        this.apply = apply;
        cache = new AndroidAppearanceSchemeCache(context);
        // Before any account is set, the strip starts on the anonymous library.
        library = cache.load(scope, palette.get(), effects.get());

        LinearLayout schemeRow = new LinearLayout(context);
        schemeRow.setOrientation(LinearLayout.HORIZONTAL);
        schemeRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams =
                new LinearLayout.LayoutParams(-1, dp(47));
        rowParams.topMargin = dp(6);
        rowParams.bottomMargin = dp(3);
        parent.addView(schemeRow, rowParams);

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFillViewport(false);
        schemeRow.addView(scroll, new LinearLayout.LayoutParams(-1, -1));

        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        scroll.addView(row, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        refresh();
    }
    void setBearerSupplier(Supplier<String> supplier) {
        // A null supplier is replaced rather than stored, so sync never calls get on null.
        bearer = supplier == null ? () -> null : supplier;
    }

    void onSettingsOpened() {
        holdMutations = true;
    }

    void onAppearanceEdited() {
        // Revision moves only on the first edit after a save, which is enough to make an in-flight
        // sync see a change. Later edits just redraw.
        if (!liveAppearanceEdited) {
            liveAppearanceEdited = true;
            revision++;
        }
        refresh();
    }

    void onSettingsClosed() {
        // Live edits are saved before the hold is lifted, so a sync started here sends the updated
        // scheme.
        saveLiveAppearance();
        holdMutations = false;
        if (account && cache.pending(scope)) {
            sync();
        }
    }
    private void saveLiveAppearance() {
        // The flag is cleared even when nothing is saved, so an unchanged appearance does not
        // stage a mutation.
        if (liveAppearanceEdited
                && library.currentDiffers(palette.get(), effects.get())
                && library.saveSelected(palette.get(), effects.get())) {
            stageLibrary();
        }
        liveAppearanceEdited = false;
    }
    void setAccount(boolean signedIn, String identityKey) {
        // Builds the scope key, for example signedIn with " AbC " gives "account:abc". Signed out,
        // null or blank keys all map to "anonymous".
        String next = signedIn && identityKey != null && !identityKey.isBlank()
                ? "account:" + identityKey.trim().toLowerCase(Locale.ROOT)
                : "anonymous";
        if (next.equals(scope)) {
            return;
        }
        // Saves pending live edits into the old scope's library before it is replaced.
        saveLiveAppearance();
        generation++;
        revision = 0;
        scope = next;
        account = !"anonymous".equals(scope);
        syncedForAccount = false;
        syncInFlight = false;
        library = cache.load(scope, palette.get(), effects.get());
        // Migration: a fresh account with no library of its own takes over the anonymous library
        // if it holds more than one item. It is saved with the same true flag that stageLibrary
        // uses for account changes.
        if (account && !cache.hasLibrary(scope)
                && cache.hasLibrary("anonymous")) {
            AndroidAppearanceSchemeLibrary anonymous =
                    cache.load("anonymous", palette.get(), effects.get());
            if (anonymous.items().size() > 1) {
                library = anonymous;
                cache.save(scope, library, true);
            }
        }
        // The first library seen for an account with nothing pending becomes the baseline that
        // mergePending later receives.
        if (account && cache.baseline(scope) == null
                && !cache.pending(scope)) {
            cache.saveBaseline(scope, library);
        }
        applySelected();
        refresh();
        if (account) {
            sync();
        }
    }

    void sync() {
        // && binds tighter than ||. Skips when signed out, when a sync is running, when settings
        // are open and changes are pending, or when already synced with nothing pending.
        if (!account || syncInFlight || holdMutations && cache.pending(scope)
                || syncedForAccount && !cache.pending(scope)) {
            return;
        }
        syncInFlight = true;
        long syncGeneration = generation;
        long syncRevision = revision;
        String syncScope = scope;
        boolean hasPending = cache.pending(syncScope);
        AndroidAppearanceSchemeLibrary pendingSubmission = null;
        if (hasPending) {
            try {
                // Round-trips through JSON to take a separate copy. Main-thread edits made while
                // the request runs then cannot change what is submitted.
                pendingSubmission = AndroidAppearanceSchemeLibrary.parse(
                        library.json());
            } catch (Exception ignored) {
                syncInFlight = false;
                return;
            }
        }
        AndroidAppearanceSchemeLibrary baseline =
                cache.baseline(syncScope);
        AndroidAppearanceSchemeLibrary pending = pendingSubmission;
        executor.execute(() -> {
            try {
                String token = bearer.get();
                // A missing token throws into the failure branch, which clears syncInFlight so a
                // later call can retry.
                if (token == null || token.isBlank()) {
                    throw new IllegalStateException("Login unavailable");
                }
                AndroidAppearanceSchemeLibrary server = client.fetch(token);
                // Checked after the fetch but before saving, so a stale pending snapshot is never
                // sent. The retry rereads the newest library on the main thread.
                if (syncGeneration != generation
                        || syncRevision != revision) {
                    main.post(() -> retryAfterConcurrentChange(syncGeneration));
                    return;
                }
                AndroidAppearanceSchemeLibrary next = hasPending
                        ? client.save(token,
                        AndroidAppearanceSchemeLibrary.mergePending(
                                server, pending, baseline))
                        : server;
                main.post(() -> {
                    // After an account switch the result is dropped without touching syncInFlight,
                    // because setAccount has already reset it for the new scope.
                    if (syncGeneration != generation
                            || !scope.equals(syncScope)) {
                        return;
                    }
                    syncInFlight = false;
                    if (syncRevision != revision) {
                        // A local mutation happened during the request. Submit
                        // the newest complete snapshot instead of clobbering it.
                        if (!holdMutations) {
                            sync();
                        }
                        return;
                    }
                    // Server state is adopted as the new baseline. The cache copy is saved with
                    // false, unlike staged edits.
                    library = next;
                    cache.saveBaseline(scope, library);
                    cache.save(scope, library, false);
                    syncedForAccount = true;
                    applySelected();
                    refresh();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    // A failure from an older generation is ignored so it cannot clear the new
                    // scope's in-flight flag.
                    if (syncGeneration == generation) {
                        syncInFlight = false;
                        syncedForAccount = false;
                    }
                });
            }
        });
    }

    private void retryAfterConcurrentChange(long expectedGeneration) {
        // Runs on main. It gives up if the account changed while the request was in flight.
        if (generation != expectedGeneration) {
            return;
        }
        syncInFlight = false;
        if (!holdMutations) {
            sync();
        }
    }

    void refresh() {
        // Rebuilds every chip from the library, so it must run after any change to items, names or
        // the active id.
        row.removeAllViews();
        ReaderSurfaceTheme currentTheme = theme.get();
        for (AndroidAppearanceSchemeLibrary.Item item : library.items()) {
            String label = item.builtIn() ? defaultLabel() : item.name();
            TextView chip = chip(label, item.id().equals(library.activeId()),
                    currentTheme, false);
            if (!item.builtIn()) {
                // Only user schemes get the long-press hint, matching the long-press listener
                // added below.
                chip.setContentDescription(label + ". " + invalidNameHelp());
            }
            chip.setOnClickListener(ignored -> {
                if (!item.id().equals(library.activeId())) {
                    // Live edits are written into the outgoing scheme before switching, otherwise
                    // they would be lost when the new one is applied.
                    saveLiveAppearance();
                    if (library.activate(item.id())) {
                        applySelected();
                        stageLibrary();
                    }
                }
            });
            if (!item.builtIn()) {
                chip.setOnLongClickListener(ignored -> {
                    schemeActions(item);
                    return true;
                });
            }
            row.addView(chip, chipParams());
        }
        TextView add = chip("+", false, currentTheme, true);
        add.setContentDescription(createLabel());
        add.setOnClickListener(ignored -> addScheme());
        row.addView(add, chipParams());
    }

    private LinearLayout.LayoutParams chipParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(34));
        p.rightMargin = dp(5);
        return p;
    }

    private TextView chip(String text, boolean selected,
                          ReaderSurfaceTheme currentTheme, boolean addButton) {
        TextView chip = new TextView(context);
        chip.setText(text);
        // The add chip uses 22sp text and a 36dp minimum width. Scheme chips use 12sp and 52dp,
        // capped at 133dp with an ellipsis at the end.
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, addButton ? 22 : 12);
        chip.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD
                : Typeface.NORMAL);
        chip.setTextColor(selected ? currentTheme.accent()
                : currentTheme.foreground());
        chip.setGravity(android.view.Gravity.CENTER);
        chip.setMinWidth(dp(addButton ? 36 : 52));
        chip.setPadding(dp(11), 0, dp(11), 0);
        chip.setSingleLine(true);
        chip.setMaxWidth(dp(133));
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setBackground(chipBackground(currentTheme.field(),
                selected ? currentTheme.accent() : currentTheme.border(), 14));
        chip.setSelected(selected);
        return chip;
    }

    private GradientDrawable chipBackground(int fill, int stroke, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(radius));
        background.setStroke(dp(1), stroke);
        return background;
    }

    private void applySelected() {
        // The current palette and effects are passed along with the library's selected scheme. The
        // result goes to the apply callback.
        apply.accept(library.selectedPalette(palette.get()),
                library.selectedEffects(effects.get()));
    }

    private void addScheme() {
        // The name is taken before live edits are saved. The new scheme copies the current palette
        // and effects under a random UUID id, and a false result from create is reported as the
        // limit message.
        String name = library.nextName(namePrefix());
        saveLiveAppearance();
        if (!library.create(UUID.randomUUID().toString(), name,
                palette.get(), effects.get())) {
            notifyUser(limitLabel());
            return;
        }
        stageLibrary();
    }

    private void schemeActions(AndroidAppearanceSchemeLibrary.Item item) {
        String[] actions = {renameLabel(), deleteLabel()};
        new AlertDialog.Builder(context)
                .setTitle(item.name())
                .setItems(actions, (ignored, which) -> {
                    // Index 0 is rename and index 1 is delete, matching the order of the actions
                    // array.
                    if (which == 0) {
                        rename(item);
                    } else {
                        confirmDelete(item);
                    }
                })
                .show();
    }

    private void rename(AndroidAppearanceSchemeLibrary.Item item) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(item.name());
        input.setSelectAllOnFocus(true);
        // Input is capped at 20 characters. The library's rename check decides whether the trimmed
        // name is accepted.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        new AlertDialog.Builder(context)
                .setTitle(renameLabel())
                .setView(input)
                .setNegativeButton(cancelLabel(), null)
                .setPositiveButton(saveLabel(), (ignored, which) -> {
                    String candidate = input.getText().toString().trim();
                    if (library.rename(item.id(), candidate)) {
                        stageLibrary();
                    } else {
                        notifyUser(invalidNameLabel());
                    }
                })
                .show();
    }

    private void confirmDelete(AndroidAppearanceSchemeLibrary.Item item) {
        new AlertDialog.Builder(context)
                .setTitle(deleteLabel())
                .setMessage(item.name())
                .setNegativeButton(cancelLabel(), null)
                .setPositiveButton(deleteLabel(), (ignored, which) -> {
                    saveLiveAppearance();
                    // Captured before remove, since removal can change activeId. The appearance is
                    // re-applied only when the active scheme was deleted.
                    boolean deletedSelected = item.id().equals(library.activeId());
                    if (library.remove(item.id())) {
                        if (deletedSelected) {
                            applySelected();
                        }
                        stageLibrary();
                    }
                })
                .show();
    }

    private void stageLibrary() {
        // Each staged mutation bumps revision so an in-flight sync notices it. The cache write
        // marks pending only for accounts, and the sync waits while settings hold mutations.
        revision++;
        cache.save(scope, library, account);
        refresh();
        if (account && !holdMutations) {
            sync();
        }
    }

    private void notifyUser(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, 47 at density 2.75 is 129.25, which
        // rounds to 129.
        return Math.round(value
                * context.getResources().getDisplayMetrics().density);
    }
    void dispose() {
        // Setting the hold first stops saveLiveAppearance from starting a sync. Shutdown lets a
        // queued task finish, and its posts may still reach the main looper.
        holdMutations = true;
        saveLiveAppearance();
        executor.shutdown();
    }

    private String label(AndroidAppearanceSchemeStrings.Key key) {
        // Locale is read on every call, so labels follow language changes at the next refresh.
        return AndroidAppearanceSchemeStrings.get(locale.get(), key);
    }

    private String defaultLabel() {
        return label(AndroidAppearanceSchemeStrings.Key.DEFAULT);
    }

    private String namePrefix() {
        return label(AndroidAppearanceSchemeStrings.Key.PREFIX);
    }

    private String createLabel() {
        return label(AndroidAppearanceSchemeStrings.Key.CREATE);
    }

    private String saveLabel() {
        return label(AndroidAppearanceSchemeStrings.Key.SAVE);
    }

    private String renameLabel() {
        return label(AndroidAppearanceSchemeStrings.Key.RENAME);
    }

    private String deleteLabel() {
        return label(AndroidAppearanceSchemeStrings.Key.DELETE);
    }

    private String cancelLabel() {
        return label(AndroidAppearanceSchemeStrings.Key.CANCEL);
    }

    private String limitLabel() {
        return label(AndroidAppearanceSchemeStrings.Key.LIMIT);
    }

    private String invalidNameLabel() {
        return label(AndroidAppearanceSchemeStrings.Key.INVALID);
    }

    private String invalidNameHelp() {
        return label(AndroidAppearanceSchemeStrings.Key.LONG_PRESS);
    }
}
