package com.valmeza.etas.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A PIN field: digits only, shown as dots. It tells its listener of every change, and that the
 * PIN is complete once it holds PIN_LENGTH digits.
 */
public class PasswordEditText extends EditText {

    public static final int PIN_LENGTH = 6;

    private OnTextInputListener listener;

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Input past PIN_LENGTH digits is dropped, so the text never exceeds 6 digits and the
        // length check below marks completion.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes made before a listener is set are never reported later.
                if (listener == null) {
                    return;
                }
                String text = s.toString();
                listener.onTextChanged(text);
                // This fires each time a change leaves 6 digits, for example when one digit of a
                // full PIN is replaced. Going from 6 to 5 digits does not fire it. setText calls
                // come through here too.
                if (text.length() == PIN_LENGTH) {
                    listener.onInputFinish(text);
                }
            }
        });
    }

    /** Sets the listener (named as its callers write it). */
    public void OnTextInputListener(OnTextInputListener listener) {
        this.listener = listener;
    }

    public interface OnTextInputListener {
        /** The PIN is complete. */
        void onInputFinish(String password);

        void onTextChanged(String inputContent);
    }
}
