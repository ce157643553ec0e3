package com.ralronia.aegis.core.menu;

import java.util.List;

/**
 * The control view's {@link com.ralronia.aegis.core.ui.MenuListener} under the names the player
 * fragment implements: onDisplay shows an options menu, onDismiss the menu of saved media.
 */
public interface MenuListener extends com.ralronia.aegis.core.ui.MenuListener {
    void onMediaMenuRequested();

    void onOptionsMenuRequested(int titleResId, String contentDescResId, List<?> options);

    @Override
    default void onDisplay(int type, String selectedIndex, List<?> options) {
        onOptionsMenuRequested(type, selectedIndex, options);
    }

    @Override
    default void onDismiss() {
        onMediaMenuRequested();
    }
}
