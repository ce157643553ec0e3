/*
 * Adds nothing to AppCompatRadioButton. Both constructors pass straight through, and layout
 * inflation calls the one that takes attributes.
 */
package com.my.onlinevarsity.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * The app's RadioButton, as the layouts name it.
 */
public class CustomRadioButton extends AppCompatRadioButton {

    public CustomRadioButton(Context context) {
        super(context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
