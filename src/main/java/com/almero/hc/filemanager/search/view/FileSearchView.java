/*
 * A SearchView subclass that sends each change of the query text to a SearchHandler, and that
 * styles and wires up the query field it finds inside the framework's view tree. The constructor
 * walks the child views once to capture that field, recolour text and set the IME action. It then
 * attaches touch, editor-action and key listeners to the field. Typing runs a live search. An IME
 * Done, Go or Search action instead saves the text as a recent suggestion and hides the keyboard,
 * while Enter key events are swallowed. Focus changes on the query field show or hide the soft
 * keyboard.
 */
package com.almero.hc.filemanager.search.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.SearchRecentSuggestions;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.search.engine.SearchHandler;

public class FileSearchView extends SearchView implements View.OnFocusChangeListener,
        SearchView.OnQueryTextListener
{
    /**
     * One-shot flag passed to the next search as its no-toast argument. onQueryTextChange clears
     * it after that search, so it affects a single call.
     */
    private boolean mNoToast;
    /**
     * Receives the live searches. While it is null, text changes are ignored and mKeyword is not
     * updated.
     */
    private SearchHandler mSearchHandelr;
    /**
     * Captured by traverseView. The framework's SearchAutoComplete is itself an EditText, so it
     * ends up as the same view as mEditText.
     */
    private SearchView.SearchAutoComplete mQueryTextView;
    private EditText mEditText;
    /**
     * Last text sent to the handler, as returned by getQueryText. It is empty until the first
     * search.
     */
    private String mKeyword = new String();

    public FileSearchView(Context context)
    {
        this(context, null);
    }

    public FileSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        // Must run before initEditText, which attaches listeners only if this walk found an
        // EditText.
        traverseView(this, 0);
        initEditText();

        setOnQueryTextFocusChangeListener(this);
        setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // A search runs on every keystroke, including clearing to empty text. Returning true tells
        // SearchView the change was handled.
        if (mSearchHandelr != null)
        {
            mSearchHandelr.search(newText, mNoToast, false);
            mKeyword = newText;
            mNoToast = false;
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning true marks the submit as handled, so SearchView takes no default action.
        // Saving the query and hiding the keyboard happen in the editor-action listener.
        return true;
    }

    private OnTouchListener mEditTextTouchListener = new OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only the first touch after the field was made non-focusable does work here: it
            // restores focus and swaps in the decorated hint.
            if (!mEditText.isFocusable())
            {
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                mQueryTextView.setHint(getDecoratedHint(getContext().getString(R.string.search)));
            }

            // Returning false lets the field still handle the touch, placing the cursor and taking
            // focus.
            return false;
        }
    };

    private TextView.OnEditorActionListener mEditTextEditorActionListener = new TextView.OnEditorActionListener()
    {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
        {
            boolean ret = false;
            // traverseView sets Done as the field's IME action, but Go and Search are accepted
            // too.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                // The authority and mode must match those the suggestions provider was set up
                // with, or the saved queries are not found.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(mContext,
                        "com.almero.hc.filemanager.search.engine.RecentSuggestionsProvider", 1);

                suggestions.saveRecentQuery(mEditText.getText().toString(), null);
                hideKeyboard();
                ret = true;
            }
            return ret;
        }
    };

    private OnKeyListener mEditTextKeyListener = new OnKeyListener()
    {
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Swallowing Enter, on both down and up, keeps a hardware Enter away from the field
            // and from SearchView's own key handling. IME actions go through the editor-action
            // listener instead.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            {
                return true;
            }

            return false;
        }
    };

    @Override
    public void onFocusChange(View arg0, boolean hasFocus)
    {
        // Registered with setOnQueryTextFocusChangeListener, so this follows the focus of the
        // query field.
        if (!hasFocus)
        {
            hideKeyboard();
        }
        else
        {
            showKeyboard();
        }
    }

    @Override
    public void setQuery(CharSequence query, boolean submit)
    {
        super.setQuery(query, submit);
    }

    public void setEditText(String text)
    {
        if (mEditText != null)
        {
            mEditText.setText(text);
            // Puts the cursor at the end of the new text. The text must not be null, and the call
            // does nothing when no field was found.
            mEditText.setSelection(text.length());
        }
    }

    public void setSearchHandler(SearchHandler handler)
    {
        mSearchHandelr = handler;
    }

    public void setEditTextFocusable()
    {
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
    }

    public String getQueryText()
    {
        return mKeyword;
    }

    private void initEditText()
    {
        if (mEditText != null)
        {
            // Hands a private option string to the input method along with the field.
            mEditText.setPrivateImeOptions("com.almero.skyime.noEmoji");
            mEditText.setOnTouchListener(mEditTextTouchListener);
            mEditText.setOnEditorActionListener(mEditTextEditorActionListener);
            mEditText.setOnKeyListener(mEditTextKeyListener);
        }
    }

    public void showKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not user-initiated, so the input method may decline
        // to show the keyboard.
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any token from the same window is accepted here, so this view's own token is enough to
        // close the keyboard opened for its field.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Recurses only into SearchView and LinearLayout containers, so children of other ViewGroup
     * types are not visited. The last EditText visited becomes mEditText, and other TextViews are
     * only recoloured.
     */
    private void traverseView(View v, int depth)
    {
        // Checked apart from the chain below because a SearchAutoComplete also takes the EditText
        // branch.
        if (v instanceof SearchView.SearchAutoComplete)
        {
            mQueryTextView = (SearchView.SearchAutoComplete) v;
        }

        if (v instanceof SearchView)
        {
            SearchView sv = (SearchView) v;
            for (int i = 0; i < sv.getChildCount(); i++)
            {
                traverseView(sv.getChildAt(i), i);
            }
        }
        else if (v instanceof LinearLayout)
        {
            LinearLayout ll = (LinearLayout) v;
            for (int i = 0; i < ll.getChildCount(); i++)
            {
                traverseView(ll.getChildAt(i), i);
            }
        }
        else if (v instanceof EditText)
        {
            mEditText = (EditText) v;
            ((EditText) v).setTextColor(getContext().getResources().getColor(
                    R.color.custom_search_view_edittext));
            ((EditText) v).setHintTextColor(getContext().getResources().getColor(
                    R.color.custom_search_view_hint));

            ((EditText) v).setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        else if (v instanceof TextView)
        {
            ((TextView) v).setTextColor(getContext().getResources().getColor(
                    R.color.custom_search_view_textview));
        }
    }

    private CharSequence getDecoratedHint(CharSequence hintText)
    {
        // When the view is not iconified by default, the hint is returned unchanged.
        if (isIconfiedByDefault())
        {
            // The three spaces reserve room. The image replaces the middle one (index 1 to 2),
            // which leaves a space on each side of the icon.
            SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
            ssb.append(hintText);

            // The icon is added only for the plain search hint. Any other hint just gets the three
            // leading spaces.
            if (hintText.toString().equals(getContext().getString(R.string.search)))
            {
                final Drawable searchIcon = getContext().getResources().getDrawable(
                        R.drawable.textfield_search_ic_search);
                // The icon is a square 1.25 times the text size: a 32 px text size gives a 40 px
                // icon.
                final int textSize = (int)(mQueryTextView.getTextSize() * 1.25);
                searchIcon.setBounds(0, 0, textSize, textSize);
                ssb.setSpan(new ImageSpan(searchIcon), 1, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            hintText = ssb;
        }
        return hintText;
    }
}
