package com.kbeanie.imagechooser.api;

/**
 * Stand-in for the image chooser library (not served here): told of the chosen image or an error.
 */
public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
