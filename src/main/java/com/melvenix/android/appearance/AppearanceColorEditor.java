/*
 * Lets the user edit each caption colour role through a row with a swatch, label, hex field and
 * hue bar, plus one shared saturation and brightness square for the selected role. Every input
 * goes through updateColor, which rebuilds the palette, sends it to the change callback and, for
 * committed input, writes the role to the preference store. refreshRows then redraws every row and
 * the square from the palette. It raises the syncing flag meanwhile, so its own text changes and
 * focus shifts do not feed back into updateColor.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvenix.android.shared.AndroidUiStrings;
import com.melvenix.android.shared.TapFeedback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.Consumer;

final class AppearanceColorEditor {
    private final Context context;
    private final CaptionAppearancePreferenceStore store;
    private final Consumer<CaptionAppearancePalette> onPaletteChanged;
    /**
     * One entry per role, filled as addRole builds each row. refreshRows skips roles not yet
     * added.
     */
    private final EnumMap<CaptionColorMath.Role, ColorRow> rows =
            new EnumMap<>(    CaptionColorMath.Role.class);
    /** The last hue of each role, kept while its colour is grey or black and carries none. */
    private final EnumMap<CaptionColorMath.Role, Float> hues = new EnumMap<>(CaptionColorMath.Role.class);
    private final FullscreenColorSquare square;
    private final TextView pickerTitle;
    /**
     * Every hex field, exposed as a copy so callers can theme the inputs without changing this
     * list.
     */
    private final List<EditText> themedInputs = new ArrayList<>();
    private CaptionAppearancePalette colors;
    private int BG;
    private int WHITE;
    private int MUTED;
    private int BORDER;
    private String uiLocale;
    /**
     * The role the shared square edits. Only one role is selected at a time, and its label is
     * drawn bold.
     */
    private CaptionColorMath.Role selected = CaptionColorMath.Role.PENDING;
    /**
     * True only while refreshRows runs. Listeners check it to ignore changes made by the redraw
     * itself.
     */
    private boolean syncing;

    AppearanceColorEditor(Context context, LinearLayout parent,
                          CaptionAppearancePalette colors, int bg, int fg, int muted,
                          int border, String uiLocale,
                          CaptionAppearancePreferenceStore store,
                          Consumer<CaptionAppearancePalette> onPaletteChanged) {
        this.context = context;
        this.colors = colors;
        BG = bg; WHITE = fg; MUTED = muted; BORDER = border;
        this.uiLocale = uiLocale;
        this.store = store;
        this.onPaletteChanged = onPaletteChanged;
        // All rows are built before the square, which is why refreshRows checks square for null.
        for (CaptionColorMath.Role role : CaptionColorMath.Role.values()) {
            addRole(parent, role);
        }
        pickerTitle = localized("picker", 13, MUTED, true);
        pickerTitle.setGravity(Gravity.CENTER_VERTICAL);
        pickerTitle.setMinHeight(dp(32));
        parent.addView(pickerTitle, new LinearLayout.LayoutParams(-1, -2));
        square = new FullscreenColorSquare(context);
        LinearLayout centerRow = row();
        centerRow.setGravity(Gravity.CENTER);
        centerRow.addView(square, new LinearLayout.LayoutParams(dp(180), dp(180)));
        parent.addView(centerRow);
        square.setOnSelection((saturation, brightness, commit) -> {
            // The square supplies only saturation and brightness. The selected role keeps its
            // current hue.
            updateColor(selected, CaptionColorMath.toColor(new CaptionColorMath.Hsv(hsv(selected).hue(), saturation, brightness)), commit);
        });
        refreshRows();
    }

    List<EditText> inputs() {
        return List.copyOf(themedInputs);
    }

    void refresh(CaptionAppearancePalette colors, int bg, int fg, int muted,
                 int border, String uiLocale) {
        // Replaces the palette, theme colours and locale, then redraws. Swatches, label colours,
        // hex text colour and the picker title pick up the new values.
        this.colors = colors;
        BG = bg; WHITE = fg; MUTED = muted; BORDER = border;
        this.uiLocale = uiLocale;
        pickerTitle.setText(AndroidUiStrings.get(uiLocale, "picker"));
        pickerTitle.setTextColor(MUTED);
        refreshRows();
    }

    private TextView localized(String key, int size, int color, boolean selected) {
        TextView view = new TextView(context);
        view.setText(AndroidUiStrings.get(uiLocale, key));
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        if (selected) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.HORIZONTAL);
        return value;
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private GradientDrawable round(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setStroke(dp(1), stroke); drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private void addRole(LinearLayout parent, CaptionColorMath.Role role) {
        LinearLayout roleColumn = column();
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(8);
        parent.addView(roleColumn, p);
        LinearLayout header = row(); header.setGravity(Gravity.CENTER_VERTICAL);
        View swatch = new View(context); swatch.setBackground(round(CaptionColorMath.get(colors, role), 0xFFCBD5E1, 14));
        header.addView(swatch, new LinearLayout.LayoutParams(dp(14), dp(14)));
        TextView label = localized(role.key, 13, MUTED, false);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setMinHeight(dp(32));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1); labelParams.leftMargin = dp(8);
        header.addView(label, labelParams);
        TapFeedback.onClick(label, value -> selectRole(role));
        TapFeedback.onClick(swatch, value -> selectRole(role));
        EditText hex = new EditText(context); hex.setSingleLine(true); hex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); hex.setTextColor(WHITE); hex.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); hex.setSelectAllOnFocus(true);
        hex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Seven characters fit a "#RRGGBB" value.
        hex.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        hex.setPadding(dp(5), 0, dp(4), 0); hex.setBackground(round(BG, BORDER, 4));
        themedInputs.add(hex); hex.setGravity(Gravity.CENTER);
        // Focusing a field selects its role. Losing focus redraws, which replaces half-typed text
        // with the role's current hex value.
        hex.setOnFocusChangeListener((view, hasFocus) -> { if (hasFocus) selectRole(role); else if (!syncing) refreshRows(); });
        hex.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void afterTextChanged(android.text.Editable value) {
                if (syncing) return;
                // Each keystroke is parsed. Incomplete or invalid text throws
                // IllegalArgumentException and is ignored, so only a full valid colour changes the
                // palette and is persisted.
                try { updateColor(role, CaptionColorMath.parseHex(value.toString()), true); } catch (IllegalArgumentException ignored) {}
            }
        });
        header.addView(hex, new LinearLayout.LayoutParams(dp(88), dp(32)));
        roleColumn.addView(header);
        FullscreenHueBar hue = new FullscreenHueBar(context);
        roleColumn.addView(hue, new LinearLayout.LayoutParams(-1, dp(38)));
        // The bar selects its role first, then replaces only the hue, keeping the role's
        // saturation and brightness.
        hue.setOnSelection((value, commit) -> { selectRole(role); updateColor(role, CaptionColorMath.toColor(CaptionColorMath.selectHue(CaptionColorMath.fromColor(CaptionColorMath.get(colors, role)), value)), commit); });
        rows.put(role, new ColorRow(label, swatch, hex, hue));
    }

    private void selectRole(CaptionColorMath.Role role) {
        if (selected == role) return;
        selected = role;
        refreshRows();
    }

    private void updateColor(CaptionColorMath.Role role, int color, boolean persist) {
        CaptionAppearancePalette next = CaptionColorMath.with(colors, role, color);
        // An unchanged colour is still persisted on commit. The final commit of a drag then
        // reaches the store even when the live updates before it already set the palette.
        if (next.equals(colors)) {
            if (persist) store.set(role, color);
            return;
        }
        // Editing any role's input also makes it the selected role, so the square follows the row
        // being changed.
        selected = role;
        colors = next;
        onPaletteChanged.accept(next);
        if (persist) store.set(role, color);
        refreshRows();
    }

    void resetColors() {
        // Clears stored overrides, returns to the default palette and reselects PENDING, then
        // notifies and redraws.
        store.reset(); colors = CaptionAppearancePalette.pluginDefaults(); selected = CaptionColorMath.Role.PENDING;
        onPaletteChanged.accept(colors); refreshRows();
    }

    private void refreshRows() {
        // The flag must stay raised across every setText below. Otherwise each one would fire
        // afterTextChanged and call updateColor again.
        syncing = true;
        for (CaptionColorMath.Role role : CaptionColorMath.Role.values()) {
            ColorRow row = rows.get(role);
            if (row == null) continue;
            row.label().setText(AndroidUiStrings.get(uiLocale, role.key));
            row.hex().setTextColor(WHITE);
            int color = CaptionColorMath.get(colors, role);
            row.swatch().setBackground(round(color, 0xFFCBD5E1, 14));
            row.label().setTextColor(selected == role ? WHITE : MUTED);
            row.label().setTypeface(Typeface.DEFAULT, selected == role ? Typeface.BOLD : Typeface.NORMAL);
            String value = CaptionColorMath.toHex(color);
            // Text is replaced only when it differs ignoring case. For example, typed "#ff0000"
            // against "#FF0000" is left alone, so the caret is not disturbed.
            if (!row.hex().getText().toString().equalsIgnoreCase(value)) row.hex().setText(value);
            row.hue().setHue(hsv(role).hue());
        }
        // The null check covers redraws that run from listeners before the square is assigned in
        // the constructor.
        if (square != null) square.setHsv(hsv(selected));
        syncing = false;
    }

    private CaptionColorMath.Hsv hsv(CaptionColorMath.Role role) {
        CaptionColorMath.Hsv value = CaptionColorMath.fromColor(CaptionColorMath.get(colors, role));
        if (value.saturation() > 0 && value.value() > 0) hues.put(role, value.hue());
        return new CaptionColorMath.Hsv(hues.getOrDefault(role, value.hue()), value.saturation(), value.value());
    }

    private record ColorRow(TextView label, View swatch, EditText hex, FullscreenHueBar hue) {}
}
