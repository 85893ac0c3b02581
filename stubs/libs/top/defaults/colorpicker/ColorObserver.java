/*
 * Small stand-in for the ColorPicker library's ColorObserver, written for this project (the
 * library is served by no registry here). Told of each colour a ColorPickerView takes.
 */
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
