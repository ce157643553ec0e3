package com.kbeanie.multipicker.api.entity;

/**
 * Stand-in for kbeanie multipicker's ChosenFile: a picked file's local copy and its shown name.
 */
public class ChosenFile {
    private final String originalPath;
    private final String displayName;

    public ChosenFile(String originalPath, String displayName) {
        this.originalPath = originalPath;
        this.displayName = displayName;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getDisplayName() {
        return displayName;
    }
}
