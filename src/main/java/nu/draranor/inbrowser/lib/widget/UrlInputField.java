/*
 * An EditText that serves as a combined address and search bar. It swaps its left icon between a
 * magnifier and an earth according to whether the typed text looks like a URL, and shows a clear
 * icon on the right. A tap on the right icon either clears the field or calls the reload/stop
 * listener. Focus changes go to TextfieldOnFocusListener, and typed text is passed to a
 * SuggestionsController, throttled by a timestamp. The controller and both listeners must be set
 * before the view gets focus or touch events, because those paths call them without null checks.
 */
package nu.draranor.inbrowser.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.regex.Pattern;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.controller.SuggestionsController;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Utils;

public class UrlInputField extends EditText {
	public UrlInputField(final Context context) {
		super(context);
	}

	public UrlInputField(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public UrlInputField(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	private TextfieldOnFocusListener textfieldOnFocusListener;
	private OnReloadStopIconPressedListener onReloadStopIconPressedListener;

	/**
	 * Read once at construction, so showClear and hideLeftDrawable can put the padding back after
	 * the drawables are replaced.
	 */
	private int defaultCompoundDrawablePadding = getCompoundDrawablePadding();
	private int smallCompoundDrawablePadding = getCompoundDrawablePadding();
	private Integer[] leftDrawableSizes = {
			48, 48
	};

	private SuggestionsController suggestionsController;
	/**
	 * Time in milliseconds of the last suggestion request, used to allow at most one request per
	 * 50 ms unless the text ends with a space.
	 */
	private long lastSuggestionTriggered;
	/**
	 * One-shot flag: the next onTextChanged clears it and returns at once, skipping the icon
	 * update and suggestions.
	 */
	private boolean suggestionsDisabled;

	/**
	 * Set true when the user taps the text area, and false on the GO action or any setText.
	 */
	private boolean inEdit = false;

	public boolean isSuggestionsShowing() {
		return suggestionsController.isSuggestionsShowing;
	}

	public void setOnReloadStopIconPressedListener(final OnReloadStopIconPressedListener onReloadStopIconPressedListener) {
		this.onReloadStopIconPressedListener = onReloadStopIconPressedListener;
	}

	public void setTextfieldOnFocusListener(final TextfieldOnFocusListener textfieldOnFocusListener) {
		this.textfieldOnFocusListener = textfieldOnFocusListener;
	}

	@Override
	public void onEditorAction(final int actionCode) {
		// GO hides the soft keyboard and ends edit mode before the default editor action runs.
		if (actionCode == EditorInfo.IME_ACTION_GO) {
			final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			inEdit = false;
		}
		super.onEditorAction(actionCode);
	}

	@Override
	public void setText(CharSequence text, final BufferType type) {
		inEdit = false;
		disableDefaultHint();

		// Null or empty text shows the hint and magnifier instead; other text is parsed as HTML,
		// so tags and entities are decoded.
		if (Strings.isNullOrEmpty(text)) {
			super.setText("", type);
			enableDefaultHint();
			try {
				// Resets the editable's meta-key state and returns early; if that throws, the
				// original text is set again and the cursor step below runs.
				TextKeyListener.clear(getText());
				return;
			} catch (Exception ex) {
				System.out.println("exception caught: " + ex.getMessage());
				super.setText(text, type);
			}
		} else {
			super.setText(Html.fromHtml(text.toString()), type);
		}

		// The cursor is moved only for text without "://". The raw length can exceed the
		// HTML-parsed text, so the out-of-range selection is swallowed. For example, "a&amp;b" has
		// length 7 but shows as "a&b" with length 3, so setSelection(7) throws.
		if (!text.toString().contains("://")) {
			int cursor = text.length();
			cursor = cursor < 0 ? 0 : cursor;
			try {
				setSelection(cursor);
			} catch (IndexOutOfBoundsException e) {
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// The right drawable, if any, acts as a button, and it is only checked when the finger is
		// lifted.
		final Drawable drawable = getCurrentRightDrawable();
		if ((event.getAction() == MotionEvent.ACTION_UP) && (drawable != null)) {
			final Rect rBounds = drawable.getBounds();
			final int x = (int) event.getX();
			final int y = (int) event.getY();

			if (rightDrawableIsClicked(rBounds, x, y)) {

				// With focus the icon is the clear button: the text is emptied, suggestions are
				// hidden and the magnifier comes back. Without focus it is reload/stop, and the
				// event is turned into ACTION_CANCEL so the base class sees a cancelled gesture
				// instead of a tap.
				if (hasFocus()) {
					hideRightDrawable();
					setText("");
					
					suggestionsController.hideSuggestions();
					hideLeftDrawable();
					showSearch();
				} else {
					onReloadStopIconPressedListener.onClick();
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			} else {
				// A lift anywhere else shows the clear icon, enters edit mode and tells the
				// listener the field is focused.
				showClear();

				inEdit = true;
				textfieldOnFocusListener.onTextFieldFocus(true);
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Hit test on a strip at the right edge as wide as the drawable bounds. For example, width
	 * 600, drawable width 48 and paddingRight 10 accept x from 552 to 590, and y between the top
	 * and bottom padding.
	 */
	private boolean rightDrawableIsClicked(final Rect rBounds, final int x, final int y) {
		return (x >= (getWidth() - rBounds.width()))
				&& (x <= (getWidth() - getPaddingRight()))
				&& (y >= getPaddingTop()) && (y <= (getHeight() - getPaddingBottom()));
	}

	public void setTextOnlyHint(final CharSequence text) {
		setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		setHint(text);

	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Gaining focus lets the controller start async tasks again and forces black text.
		if (focused) {
			setSuggestions(true);
			textfieldOnFocusListener.onTextFieldFocus(true);
			super.setTextColor(Color.BLACK);
		}

		// Any text shows the clear icon, whether focus was gained or lost.
		if (!Strings.isNullOrEmpty(getText())) {
			showClear();
		}
		// lost focus
		if (!focused && noText()) {
			enableDefaultHint();
		}
		if (!focused) {
			textfieldOnFocusListener.onTextFieldFocus(false);
			setSuggestions(false);
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	private boolean noText() {
		return Strings.isNullOrEmpty(getText());
	}

	@Override
	public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
		// Back before the IME handles it only reports lost focus to the listener; the view's real
		// focus is not changed here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			textfieldOnFocusListener.onTextFieldFocus(false);
		}
		return super.onKeyPreIme(keyCode, event);
	}

	private static Pattern pattern = Pattern.compile("^.*?/");

	@Override
	protected void onTextChanged(CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
		if (suggestionsDisabled) {
			suggestionsDisabled = false;
			return;
		}

		// An empty field hides the immersive suggestions and returns without calling
		// super.onTextChanged.
		if ((suggestionsController != null) && Strings.isNullOrEmpty(getText())) {
			super.setTextColor(Color.BLACK);

			suggestionsController.hideImmersive();

			return;

		} else {
			if (isInputUrl(text.toString())) {
				showBrowse();
			} else {
				showSearch();
			}

			if (suggestionsController != null) {
				if (PreferencesHandler.getInstance().getprefGoogleAutocomplete()) {
					final String searchString = text.toString();
					if (isInputUrl(searchString)) {
						suggestionsController.hideSuggestions();
						return;
					} else if (searchString.endsWith(" ") || ((System.currentTimeMillis() - lastSuggestionTriggered) > 50)) {
						suggestionsController.sendSuggestion(searchString);
						lastSuggestionTriggered = System.currentTimeMillis();
					}
				}
			}
			super.onTextChanged(text, start, lengthBefore, lengthAfter);

		}

	}

	/**
	 * Restores the hint text and the magnifier as the only drawable, which is the look of an empty
	 * field.
	 */
	private void enableDefaultHint() {
		setHint(R.string.titlebar_url_hint);
		final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_magnify);
		setCompoundDrawables(drawable, null, null, null);
	}

	public void disableDefaultHint() {
		setCompoundDrawables(null, null, null, null);
		setHint("");
	}

	/**
	 * Replaces the left icon with a 0.8-scaled earth or magnifier and keeps the current right
	 * drawable.
	 */
	public void showBrowse() {
		final Drawable rightDrawable = getCurrentRightDrawable();
		final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_earth);
		setCompoundDrawablesWithIntrinsicBounds(Utils.resizeDrawable(drawable, 0.8f, getContext()), null, rightDrawable, null);
	}

	public void showSearch() {
		final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_magnify);
		final Drawable rightDrawable = getCurrentRightDrawable();
		setCompoundDrawablesWithIntrinsicBounds(Utils.resizeDrawable(drawable, 0.8f, getContext()), null, rightDrawable, null);
	}

	/**
	 * Keeps the left icon, puts the clear icon on the right and restores the default padding.
	 */
	public void showClear() {
		final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_close_circle);
		final Drawable leftDrawable = getCurrentLeftDrawable();
		setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, drawable, null);
		setCompoundDrawablePadding(defaultCompoundDrawablePadding);

	}

	public void hideRightDrawable() {
		final Drawable leftDrawable = getCurrentLeftDrawable();
		setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
	}

	public void hideLeftDrawable() {
		final Drawable rightDrawable = getCurrentRightDrawable();
		setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
		setCompoundDrawablePadding(defaultCompoundDrawablePadding);

	}

	private Drawable getCurrentRightDrawable() {
		// getCompoundDrawables returns left, top, right, bottom, so index 2 is the right drawable
		// and index 0 the left.
		return getCompoundDrawables()[2];
	}

	private Drawable getCurrentLeftDrawable() {
		return getCompoundDrawables()[0];
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		super.onRestoreInstanceState(state);
		// After the base class restores state, the text is emptied through the setText override,
		// so the hint shows instead of any saved text.
		this.setText("");
	}

	public void setSuggestionsController(final SuggestionsController sc) {
		suggestionsController = sc;
	}

	public void setTextWithoutTriggerSuggestions(final String text) {
		// The flag is consumed by the onTextChanged that this setText triggers.
		suggestionsDisabled = true;
		setText(text);
	}

	public void setSuggestions(final boolean choice) {
		if (choice) {
			suggestionsController.canSuggestionsStartAsyncTasks(true);
		} else {
			suggestionsController.canSuggestionsStartAsyncTasks(false);
		}
	}

	private boolean isInputUrl(final String input) {
		// For example, "example.com" and "a/b" count as URLs, while "cats" and "x.y z" do not,
		// because of the space.
		return (input.contains(".") || input.contains("/")) && !input.contains(" ");
	}

	public void hideSuggestions() {
		suggestionsController.hideSuggestions();
	}

	public interface TextfieldOnFocusListener {
		void onTextFieldFocus(boolean hasFocus);
	}

	public interface OnReloadStopIconPressedListener {
		void onClick();
	}

}
