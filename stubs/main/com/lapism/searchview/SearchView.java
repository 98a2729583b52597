/*
 * Stand-in for the search widget library com.lapism.searchview, which no registry here serves
 * (see README). A one-line text field, with a menu and a mic button, over a list of suggestions.
 */
package com.lapism.searchview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SearchView extends LinearLayout {
    /** The request code under which the speech result comes back to the host activity. */
    public static final int SPEECH_REQUEST_CODE = 4000;

    private final EditText editText;
    private final RecyclerView suggestionsView;
    private OnQueryTextListener onQueryTextListener;
    private OnOpenCloseListener onOpenCloseListener;
    private OnMenuClickListener onMenuClickListener;
    private boolean settingText;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnOpenCloseListener {
        void onOpen();

        void onClose();
    }

    public interface OnMenuClickListener {
        void onMenuClick();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);

        LinearLayout bar = new LinearLayout(context);
        ImageButton menuButton = new ImageButton(context);
        menuButton.setImageResource(android.R.drawable.ic_menu_sort_by_size);
        menuButton.setOnClickListener(v -> {
            if (onMenuClickListener != null)
                onMenuClickListener.onMenuClick();
        });
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ImageButton micButton = new ImageButton(context);
        micButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        micButton.setOnClickListener(v -> startVoiceSearch());
        bar.addView(menuButton);
        bar.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(micButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        suggestionsView = new RecyclerView(context);
        suggestionsView.setLayoutManager(new LinearLayoutManager(context));
        suggestionsView.setVisibility(GONE);
        addView(suggestionsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!settingText && onQueryTextListener != null)
                    onQueryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH)
                return false;
            submit();
            return true;
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                open();
        });
    }

    /**
     * Ignored: the same bar is always drawn, where the library switches between toolbar and
     * menu-item styles.
     */
    public void setVersion(int version) {
    }

    public void setVersionMargins(int versionMargins) {
    }

    public void setTextSize(float size) {
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setDivider(boolean divider) {
        suggestionsView.setBackgroundColor(divider ? 0xFFEEEEEE : 0xFFFFFFFF);
    }

    /**
     * Ignored: opening and closing are never animated here.
     */
    public void setAnimationDuration(int duration) {
    }

    /**
     * Gives the whole view an elevation and outline shadow color, unlike the library, where this
     * colors the dimmed shadow behind the open search.
     */
    public void setShadowColor(int color) {
        setElevation(4 * getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            setOutlineSpotShadowColor(color);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnOpenCloseListener(OnOpenCloseListener listener) {
        onOpenCloseListener = listener;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        onMenuClickListener = listener;
    }

    public void setAdapter(SearchAdapter adapter) {
        suggestionsView.setAdapter(adapter);
    }

    /** Puts the text in the field and submits it. */
    public void setQuery(CharSequence query) {
        setText(query);
        submit();
    }

    /** Only shows the text. */
    public void setText(CharSequence text) {
        settingText = true;
        editText.setText(text);
        settingText = false;
    }

    /**
     * The animate flag is ignored, as nothing here is animated.
     */
    public void close(boolean animate) {
        suggestionsView.setVisibility(GONE);
        editText.clearFocus();
        if (onOpenCloseListener != null)
            onOpenCloseListener.onClose();
    }

    private void open() {
        suggestionsView.setVisibility(VISIBLE);
        if (onOpenCloseListener != null)
            onOpenCloseListener.onOpen();
    }

    private void submit() {
        if (onQueryTextListener != null)
            onQueryTextListener.onQueryTextSubmit(editText.getText().toString());
    }

    private void startVoiceSearch() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        ((Activity) context).startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }
}
