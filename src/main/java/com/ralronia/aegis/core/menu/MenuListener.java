package com.ralronia.aegis.core.menu;

import java.util.List;

/**
 * The control view's {@link com.ralronia.aegis.core.ui.MenuListener} as the player fragment
 * implements it: onDisplay shows an options menu through onOptionsMenuRequested.
 */
public interface MenuListener extends com.ralronia.aegis.core.ui.MenuListener {
    void onOptionsMenuRequested(int type, String selectedIndex, List<?> options);

    @Override
    default void onDisplay(int type, String selectedIndex, List<?> options) {
        onOptionsMenuRequested(type, selectedIndex, options);
    }
}
