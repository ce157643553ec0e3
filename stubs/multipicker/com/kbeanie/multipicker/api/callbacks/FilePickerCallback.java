package com.kbeanie.multipicker.api.callbacks;

import com.kbeanie.multipicker.api.entity.ChosenFile;

import java.util.List;

/**
 * Stand-in for kbeanie multipicker's FilePickerCallback: told the files picked, or why it failed.
 */
public interface FilePickerCallback {
    void onFilesChosen(List<ChosenFile> files);

    void onError(String message);
}
