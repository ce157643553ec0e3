/*
 * Connects SignUpActivity's annotated fields to views in its layout and routes taps on the submit
 * button to its onClick. The constructor looks each view up by ID and fails if any is missing or
 * of the wrong type. It keeps the button so that unbind can detach its listener; unbind nulls
 * every bound field and may run only once.
 */
package com.my.onlinevarsity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomEditText;

public class SignUpActivity_ViewBinding implements Unbinder {
    private SignUpActivity target;

    /**
     * Kept only so that unbind can remove the click listener from the submit button.
     */
    private View view7f0a0088;

    public SignUpActivity_ViewBinding(SignUpActivity target) {
        // The window's decor view is the root that is searched, so this binding works only after
        // setContentView has placed the layout.
        this(target, target.getWindow().getDecorView());
    }

    public SignUpActivity_ViewBinding(final SignUpActivity target, View source) {
        this.target = target;

        View view;
        target.etMobileNumber = Utils.findRequiredViewAsType(source, R.id.etMobileNumber, "field 'etMobileNumber'", CustomEditText.class);
        target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", CustomEditText.class);
        target.etNickName = Utils.findRequiredViewAsType(source, R.id.etNickName, "field 'etNickName'", CustomEditText.class);
        target.inputLayoutVerificationCode = Utils.findRequiredViewAsType(source, R.id.input_layout_VerificationCode, "field 'inputLayoutVerificationCode'", TextInputLayout.class);
        target.etVerificationCode = Utils.findRequiredViewAsType(source, R.id.etVerificationCode, "field 'etVerificationCode'", CustomEditText.class);
        view = Utils.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onClick'");
        target.btnSubmit = Utils.castView(view, R.id.btnSubmit, "field 'btnSubmit'", CustomButton.class);
        view7f0a0088 = view;
        // DebouncingOnClickListener drops taps that arrive in quick succession, so a fast double
        // tap on submit does not start two tasks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        SignUpActivity target = this.target;
        // target is cleared on the first call, so a second call throws instead of nulling the
        // fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etMobileNumber = null;
        target.etEmail = null;
        target.etNickName = null;
        target.inputLayoutVerificationCode = null;
        target.etVerificationCode = null;
        target.btnSubmit = null;
        target.mToolbar = null;

        view7f0a0088.setOnClickListener(null);
        view7f0a0088 = null;
    }
}
