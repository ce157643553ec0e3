package com.my.onlinevarsity.Utility;

import android.util.Patterns;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    /**
     * Shows the screen's title in its toolbar, beside the up icon that the caller enabled.
     */
    public static void setToolbarTextAndIcon(ActionBar actionBar, Toolbar toolbar, String title) {
        if (actionBar != null) actionBar.setTitle(title);
        else toolbar.setTitle(title);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
