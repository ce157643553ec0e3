package com.ralronia.aegis.core.ui

/**
 * Shows the menus the control view asks for. Types: 1 speeds, 2 chapters, 3 tracks, 4 settings;
 * selectedIndex is the index of the current entry as text (empty for none).
 */
interface MenuListener {
    fun onDisplay(type: Int, selectedIndex: String, options: List<*>)

    /**
     * Asks for the menu of saved media.
     */
    fun onMediaMenuRequested()
}
