/*
 * Runs long-press word selection on a caption text view. A long press selects the word under the
 * finger, and dragging extends the selection word by word. Two popup handles move either end, and
 * once the selection stays still for a short time a dictionary button appears above it. All
 * selection state is one Session plus popups and an overlay held on this instance; clearSelection
 * tears everything down, and begin calls it before starting again. Tapping the button builds a
 * Request from snapped offsets, dismisses everything, then hands the request to the lookup
 * callback.
 */
package com.melvenix.android.word;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvenix.android.R;
import com.melvenix.android.appearance.ReaderThemeStore;
import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.shared.AndroidLanguageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class AndroidWordSenseSelection {

	/**
	 * Every boundary change and every handle touch-down cancels the pending post, so the button
	 * appears only after the selection has stayed still this long.
	 */
	private static final long DICTIONARY_DELAY_MS = 300L;

	private final Consumer<Request> onLookup;
	private final Runnable onStart;
	private final Runnable onEnd;
	/**
	 * Delayed posts run on the main thread, where the text view and popups live.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Read each time a dictionary button is built, so a later setDictionaryLabel takes effect on
	 * the next button.
	 */
	private Supplier<String> label = () -> "Dictionary";

	/**
	 * Non-null only while a selection is active; callbacks re-check it because popups and posted
	 * runnables can outlive the session they were made for.
	 */
	private Session session;
	private PopupWindow leftHandle;
	private PopupWindow rightHandle;

	private PopupWindow dictionaryButton;

	/**
	 * Kept so cancelDictionary can remove exactly this runnable from the handler.
	 */
	private Runnable showDictionary;
	/**
	 * Set together with outsideTapParent when the overlay is added, and cleared together in
	 * clearSelection.
	 */
	private View outsideTapLayer;
	private FrameLayout outsideTapParent;

	public AndroidWordSenseSelection(Consumer<Request> onLookup, Runnable onStart, Runnable onEnd) {
		this.onLookup = onLookup;
		this.onStart = onStart;
		this.onEnd = onEnd;
	}

	public void setDictionaryLabel(Supplier<String> x) {
		label = x;
	}

	public boolean isSelecting(TextView view) {
		return session != null && session.text == view;
	}

	public boolean anySelecting() {
		return session != null;
	}

	/**
	 * The context supplier is read at each long press, so it reflects whatever caption is current
	 * then. Detaching the view while it holds the selection ends it and runs onEnd.
	 */
	public void install(TextView view, Supplier<Context> context) {
		if (!(view instanceof WordSelectionTextView selectable))
			throw new IllegalArgumentException("Word selection requires WordSelectionTextView");

		selectable.setOnLongClickListener(x -> begin(selectable, context.get()));
		selectable.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View x) {
			}

			public void onViewDetachedFromWindow(View x) {
				if (isSelecting(selectable))
					dismissAll();
			}
		});
	}

	private boolean begin(WordSelectionTextView text, Context context) {
		// Token offsets come from the context sentence, so the press is not consumed unless that
		// sentence matches the displayed text exactly.
		if (context == null || context.sentence() == null || !context.sentence().contentEquals(text.getText()))
			return false;

		var tokenRanges = WordSenseTokenRangePolicy.words(
				context.sentence(),
				context.sourceLanguage(),
				context.wordRanges());
		// A negative index means no token lies under the touch-down point, so the long press is
		// left unconsumed.
		var index = text.wordIndexAt(text.downX(), text.downY(), tokenRanges);
		if (index < 0)
			return false;

		// Any earlier selection is torn down without onEnd, since onStart is about to run for the
		// new one.
		clearSelection(false);

		// Scrolling moves the text, so handles follow each scroll; the session keeps this listener
		// object so clearSelection can remove the same instance.
		ViewTreeObserver.OnScrollChangedListener listener = this::positionHandles;
		session = new Session(text, context, tokenRanges, index, listener);
		if (text.getViewTreeObserver().isAlive())
			text.getViewTreeObserver().addOnScrollChangedListener(listener);

		onStart.run();
		installOutsideTapDismissLayer(text);

		// The pressed word stays the anchor and the drag spans from it to the word under the
		// finger in either direction, e.g. anchor 3 with the finger on word 1 gives left 1, right
		// 3.
		text.beginGesture(new WordSelectionTextView.DragListener() {
			public void onMove(float x, float y) {
				if (session == null || session.text != text)
					return;

				var current = text.wordIndexAt(x, y, session.tokens);
				if (current < 0)
					return;

				changeSelection(session, Math.min(index, current), Math.max(index, current));
			}

			public void onRelease() {
				scheduleDictionary();
			}

			public void onCancel() {
				dismissAll();
			}
		});

		// The dictionary timer starts at once, so a long press released without dragging still
		// gets the button.
		updateRange();
		scheduleDictionary();
		return true;
	}

	private void installOutsideTapDismissLayer(WordSelectionTextView text) {
		// The overlay needs a FrameLayout content root; otherwise none is added and tapping
		// outside does not end the selection. Added last, it sits above the existing content.
		var root = text.getRootView().findViewById(android.R.id.content);
		if (!(root instanceof FrameLayout frame))
			return;

		// Full-screen clickable layer so a tap anywhere else ends the selection
		var layer = new View(text.getContext());
		layer.setClickable(true);
		layer.setContentDescription(
				AndroidWordSenseStrings.get(new AndroidLanguageOptions(text.getContext()).uiLanguage(), 5));
		layer.setOnClickListener(x -> dismissAll());

		frame.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		outsideTapParent = frame;
		outsideTapLayer = layer;
	}

	/**
	 * Any boundary change hides the button or its pending post, highlights from the left token's
	 * start to the right token's end, then moves the handles.
	 */
	private void updateRange() {
		var active = session;
		if (active == null)
			return;

		cancelDictionary();
		active.text.setWordHighlight(
				active.tokens.get(active.left).start(),
				active.tokens.get(active.right).end());
		positionHandles();
	}

	/**
	 * Repeated move events over the same word return here, giving no haptic tick and no redraw.
	 */
	private void changeSelection(Session active, int left, int right) {
		if (!selectionBoundaryChanged(active.left, active.right, left, right))
			return;

		active.left = left;
		active.right = right;
		active.text.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
		updateRange();
	}

	/**
	 * Handles are created on first positioning and reused until clearSelection; the button follows
	 * only if it is already visible.
	 */
	private void positionHandles() {
		var active = session;
		if (active == null || !active.text.isAttachedToWindow())
			return;

		if (leftHandle == null)
			leftHandle = makeHandle(true);
		if (rightHandle == null)
			rightHandle = makeHandle(false);

		moveHandle(leftHandle, active.text, active.tokens.get(active.left).start());
		moveHandle(rightHandle, active.text, active.tokens.get(active.right).end());
		if (dictionaryButton != null && dictionaryButton.isShowing())
			positionDictionary();
	}

	/**
	 * A null point leaves the handle where it is. Shifting left by 20dp centers the 40dp-wide
	 * handle on the offset, e.g. at density 2 a point (300, 500) places the popup at (260, 496);
	 * -1 sizes keep the current size.
	 */
	private void moveHandle(PopupWindow popup, WordSelectionTextView text, int offset) {
		int[] point = text.windowPointForOffset(offset, true);
		if (point == null)
			return;

		int x = point[0] - dp(text, 20);
		int y = point[1] - dp(text, 2);
		if (popup.isShowing())
			popup.update(x, y, -1, -1);
		else
			popup.showAtLocation(text, Gravity.TOP | Gravity.LEFT, x, y);
	}

	/**
	 * Builds a 40x44dp view: a 3x21dp stem at the top and a 19dp circle starting 17dp down,
	 * overlapping the stem's last 4dp. Both handles look alike; start only decides which boundary
	 * a drag moves. Reads session.text, so it runs only while a session exists.
	 */
	private PopupWindow makeHandle(boolean start) {
		var text = session.text;
		var wrap = new FrameLayout(text.getContext());
		int width = dp(text, 40);
		int height = dp(text, 44);

		var stem = new android.view.View(text.getContext());
		stem.setBackgroundColor(0xFF7DB8FF);
		wrap.addView(stem, new FrameLayout.LayoutParams(dp(text, 3), dp(text, 21),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));

		var head = new android.view.View(text.getContext());
		var ball = new GradientDrawable();
		ball.setShape(GradientDrawable.OVAL);
		ball.setColor(0xFF7DB8FF);
		ball.setStroke(dp(text, 1), 0xFFFFFFFF);
		head.setBackground(ball);
		var ballParams = new FrameLayout.LayoutParams(dp(text, 19), dp(text, 19),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		ballParams.topMargin = dp(text, 17);
		wrap.addView(head, ballParams);

		var popup = makePopup(wrap, width, height);

		wrap.setOnTouchListener((v, event) -> {
			if (session == null || session.text != text)
				return false;

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE -> {
				// The handle hangs below the text, so look up the word above the finger
				int current = text.wordIndexAtRaw(event.getRawX(), event.getRawY() - dp(text, 34), session.tokens);
				// The start handle moves left but never past right, e.g. left 2, right 5 and the
				// finger over word 7 gives min(7, 5) = 5, leaving both ends at 5; the end handle
				// mirrors this with max against left.
				if (current >= 0)
					changeSelection(session, start ? Math.min(current, session.right) : session.left,
							start ? session.right : Math.max(current, session.left));
				return true;
			}

			// The button is hidden while a handle is held.
			case MotionEvent.ACTION_DOWN -> {
				cancelDictionary();
				return true;
			}

			// Cancel reschedules too, so an interrupted handle drag still brings the button back.
			case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
				scheduleDictionary();
				return true;
			}

			default -> {
				return true;
			}
			}
		});

		return popup;
	}

	/**
	 * Popups are neither focusable nor outside-touchable, so showing one does not take focus from
	 * the text view; the transparent background leaves only the built view visible.
	 */
	private PopupWindow makePopup(android.view.View view, int width, int height) {
		var popup = new PopupWindow(view, width, height, false);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(false);
		popup.setFocusable(false);
		popup.setClippingEnabled(true);
		popup.setElevation(dp(view, 5));

		return popup;
	}

	/**
	 * Any earlier post is removed first, so at most one is pending. The runnable captures the
	 * session current now and shows the button only if that same session is still active when it
	 * fires.
	 */
	private void scheduleDictionary() {
		cancelDictionary();
		var active = session;
		if (active == null)
			return;

		showDictionary = () -> {
			if (session == active)
				showDictionary();
		};
		handler.postDelayed(showDictionary, DICTIONARY_DELAY_MS);
	}

	/**
	 * Hides a visible button as well as dropping a pending post.
	 */
	private void cancelDictionary() {
		if (showDictionary != null) {
			handler.removeCallbacks(showDictionary);
			showDictionary = null;
		}
		if (dictionaryButton != null) {
			dictionaryButton.dismiss();
			dictionaryButton = null;
		}
	}

	private void showDictionary() {
		var active = session;
		if (active == null || !active.text.isAttachedToWindow())
			return;

		// The theme is read at each show, so colors follow the current reader theme.
		var theme = new ReaderThemeStore(active.text.getContext()).read();
		var icon = new ImageView(active.text.getContext());
		icon.setImageResource(R.drawable.ic_article_book_open);
		icon.setImageTintList(android.content.res.ColorStateList.valueOf(theme.foreground()));
		icon.setContentDescription(label.get());
		icon.setPadding(dp(icon, 10), dp(icon, 10), dp(icon, 10), dp(icon, 10));

		var background = new GradientDrawable();
		background.setColor(theme.field());
		background.setCornerRadius(dp(icon, 9));
		background.setStroke(dp(icon, 1), theme.border());
		icon.setBackground(background);
		icon.setClickable(true);
		icon.setFocusable(true);
		// Offsets are read from the session at click time. dismissAll runs before onLookup, so the
		// selection is gone and onEnd has run before the lookup starts; an invalid request only
		// dismisses.
		icon.setOnClickListener(view -> {
			var current = session;
			if (current == null)
				return;

			var request = createRequest(
					current.context,
					current.tokens.get(current.left).start(),
					current.tokens.get(current.right).end());
			if (request != null)
				view.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
			dismissAll();
			if (request != null)
				onLookup.accept(request);
		});

		dictionaryButton = makePopup(icon, dp(icon, 42), dp(icon, 42));
		positionDictionary();
	}

	private void positionDictionary() {
		var active = session;
		if (active == null || dictionaryButton == null)
			return;

		int[] start = active.text.windowPointForOffset(active.tokens.get(active.left).start(), false);
		int[] end = active.text.windowPointForOffset(active.tokens.get(active.right).end(), false);
		if (start == null || end == null)
			return;

		// Centered between the two boundary points and 52dp above the higher one, clamped 6dp from
		// the left and top, e.g. at density 1 with x 100 and 200 and width 42, x = 150 - 21 = 129,
		// and y = 30 - 52 becomes 6.
		int x = ((start[0] + end[0]) / 2) - (dictionaryButton.getWidth() / 2);
		int y = Math.min(start[1], end[1]) - dp(active.text, 52);
		x = Math.max(dp(active.text, 6), x);
		y = Math.max(dp(active.text, 6), y);
		if (dictionaryButton.isShowing())
			dictionaryButton.update(x, y, -1, -1);
		else
			dictionaryButton.showAtLocation(active.text, Gravity.TOP | Gravity.LEFT, x, y);
	}

	/**
	 * Rounds to whole pixels, e.g. 20 at density 2.75 gives 55.
	 */
	private int dp(android.view.View view, float value) {
		return Math.round(value * view.getResources().getDisplayMetrics().density);
	}

	public void dismissAll() {
		clearSelection(true);
	}

	/**
	 * The session is nulled before popups are dismissed, so any callback checking it during
	 * teardown sees no selection. Highlight, gesture and scroll-listener cleanup need the old
	 * session; onEnd runs only when notifyEnd is true.
	 */
	private void clearSelection(boolean notifyEnd) {
		var active = session;
		session = null;
		cancelDictionary();
		if (leftHandle != null) {
			leftHandle.dismiss();
			leftHandle = null;
		}
		if (rightHandle != null) {
			rightHandle.dismiss();
			rightHandle = null;
		}
		if (outsideTapParent != null && outsideTapLayer != null)
			outsideTapParent.removeView(outsideTapLayer);
		outsideTapParent = null;
		outsideTapLayer = null;
		if (active != null) {
			active.text.endGesture();
			active.text.clearWordHighlight();
			var observer = active.text.getViewTreeObserver();
			if (observer.isAlive())
				observer.removeOnScrollChangedListener(active.scrollListener);
			if (notifyEnd)
				onEnd.run();
		}
	}

	/**
	 * One Range per cue word in cue order, from its text start and end offsets.
	 */
	public static List<WordSenseTokenRangePolicy.Range> wordRanges(CaptionDocument.CaptionCue cue) {
		var ranges = new ArrayList<WordSenseTokenRangePolicy.Range>();
		for (var word : cue.words())
			ranges.add(new WordSenseTokenRangePolicy.Range(word.textStart(), word.textEnd()));

		return ranges;
	}

	/**
	 * Raw offsets are first snapped to token boundaries by the policy; a null snap, or any missing
	 * sentence, id or language, yields null instead of a request.
	 */
	public static Request createRequest(Context context, int start, int end) {
		if (context == null || context.sentence() == null)
			return null;

		var sentence = context.sentence();
		var snapped = WordSenseTokenRangePolicy.snap(
				sentence,
				context.sourceLanguage(),
				context.wordRanges(),
				start,
				end);
		if (snapped == null)
			return null;

		start = snapped.start();
		end = snapped.end();
		// Rejects empty spans, spans over 80 characters and sentences over 1000, e.g. a snapped
		// span 10..95 is 85 characters and returns null.
		if (end <= start || end - start > 80 || sentence.length() > 1000)
			return null;

		var selected = sentence.substring(start, end);
		if (selected.isBlank() || context.videoId() == null || context.videoId().isBlank() ||
				context.segmentId() == null || context.sourceLanguage() == null || context.explainLanguage() == null)
			return null;

		// The selected text fills both word and selectedText, and a negative timestamp is clamped
		// to zero.
		return new Request(
				context.videoId(),
				context.sourceLanguage(),
				context.explainLanguage(),
				context.segmentId(),
				selected,
				sentence,
				context.sentenceTranslation(),
				selected,
				start,
				end,
				Math.max(0L, context.timestampMs()));
	}

	static boolean selectionBoundaryChanged(int oldLeft, int oldRight, int newLeft, int newRight) {
		return oldLeft != newLeft || oldRight != newRight;
	}

	/**
	 * left and right are indices into tokens and both start at the pressed word; every caller
	 * keeps left <= right by taking a min or max against the other end.
	 */
	private static final class Session {
		final WordSelectionTextView text;
		final Context context;
		final List<WordSenseTokenRangePolicy.Range> tokens;
		int left;
		int right;
		final ViewTreeObserver.OnScrollChangedListener scrollListener;

		Session(
				WordSelectionTextView text,
				Context context,
				List<WordSenseTokenRangePolicy.Range> tokens,
				int index,
				ViewTreeObserver.OnScrollChangedListener listener) {
			this.text = text;
			this.context = context;
			this.tokens = tokens;
			this.left = index;
			this.right = index;
			this.scrollListener = listener;
		}
	}

	/**
	 * The shorter constructors default to no word ranges and a zero timestamp.
	 */
	public record Context(
			String videoId,
			String sourceLanguage,
			String explainLanguage,
			String segmentId,
			String sentence,
			String sentenceTranslation,
			List<WordSenseTokenRangePolicy.Range> wordRanges,
			long timestampMs) {

		public Context(
				String videoId,
				String sourceLanguage,
				String explainLanguage,
				String segmentId,
				String sentence,
				String sentenceTranslation) {
			this(
					videoId,
					sourceLanguage,
					explainLanguage,
					segmentId,
					sentence,
					sentenceTranslation,
					java.util.Collections.emptyList(),
					0L);
		}

		public Context(
				String videoId,
				String sourceLanguage,
				String explainLanguage,
				String segmentId,
				String sentence,
				String sentenceTranslation,
				List<WordSenseTokenRangePolicy.Range> wordRanges) {
			this(videoId, sourceLanguage, explainLanguage, segmentId, sentence, sentenceTranslation, wordRanges, 0L);
		}

		public Context {
			// Null becomes an empty list; otherwise List.copyOf takes an unmodifiable copy, so
			// later changes to the caller's list do not reach the tokens, and a null element
			// throws.
			wordRanges = wordRanges == null ? java.util.Collections.emptyList() : List.copyOf(wordRanges);
		}
	}

	public record Request(
			String videoId,
			String sourceLanguage,
			String explainLanguage,
			String segmentId,
			String word,
			String sentence,
			String sentenceTranslation,
			String selectedText,
			int startOffset,
			int endOffset,
			long timestampMs) {

		/**
		 * Defaults the timestamp to zero.
		 */
		public Request(
				String videoId,
				String sourceLanguage,
				String explainLanguage,
				String segmentId,
				String word,
				String sentence,
				String sentenceTranslation,
				String selectedText,
				int startOffset,
				int endOffset) {
			this(
					videoId,
					sourceLanguage,
					explainLanguage,
					segmentId,
					word,
					sentence,
					sentenceTranslation,
					selectedText,
					startOffset,
					endOffset,
					0L);
		}
	}
}
