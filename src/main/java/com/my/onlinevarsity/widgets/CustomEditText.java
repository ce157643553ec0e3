/*
 * Adds nothing to AppCompatEditText. Both constructors pass straight through, and layout inflation
 * calls the one that takes attributes.
 */
package com.my.onlinevarsity.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's EditText, as the layouts name it.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
