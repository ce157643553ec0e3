package com.ralronia.aegis.core.ui;

/**
 * Receives the entry picked in an options menu: the entry, its position and the menu's type (1
 * speeds, 2 chapters, 3 tracks, 4 settings).
 */
public interface SpeedSelectionListener {
    void onOptionSelected(Object item, int position, Integer menuItemType);
}
