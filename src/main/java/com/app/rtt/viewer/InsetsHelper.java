package com.app.rtt.viewer;

import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.lib.logger.Logger;

/**
 * Turns window insets into padding on a root view, so content clears the status and navigation
 * bars, display cutouts and, where asked, the on-screen keyboard. Each setter installs an inset
 * listener that recomputes the padding on every inset dispatch. The listener returns the insets
 * unconsumed, so child views still receive them. Listeners capture the root's left and right
 * padding at install time and restore them in portrait, so side margins defined in the layout
 * survive. A separate pair of methods sets a light or dark appearance for the system bar icons.
 */
public class InsetsHelper {

    protected static final String Tag = "RTTViewer_InsetsHelper";

    public interface OnInsetsAppliedListener {
        void onInsetsApplied();
    }

    public static void setInsets( View root_view ){
        // The side paddings are read once here, before any inset has been applied, so each later
        // pass restores the layout values instead of compounding earlier padding.
        final int left_padding_default = root_view.getPaddingLeft();
        final int top_padding_default = root_view.getPaddingTop();
        final int right_padding_default = root_view.getPaddingRight();
        final int bottom_padding_default = root_view.getPaddingBottom();

        // Установка обработчика для применения insets
        ViewCompat.setOnApplyWindowInsetsListener(root_view, (v, windowInsets) -> {
            // Landscape is inferred from a non-zero left or right bar inset, that is a side
            // navigation bar, rather than from the configuration.
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // обработка выреза камеры для landscape режима
            if (systemBars.left > 0 || systemBars.right > 0) {
                // Landscape режим - обрабатываем display cutout
                DisplayCutoutCompat cutout = windowInsets.getDisplayCutout();

                // Each side takes the larger of the bar inset and the cutout inset; for example,
                // bars with left 0, right 126 and top 63, plus a cutout safe inset of 90 on the
                // left, give padding 90 left, 63 top, 126 right and the bar value at the bottom.
                if (cutout != null) {
                    // Применяем insets с учетом выреза камеры
                    v.setPadding(
                            Math.max(systemBars.left, cutout.getSafeInsetLeft()),
                            Math.max(systemBars.top, cutout.getSafeInsetTop()),
                            Math.max(systemBars.right, cutout.getSafeInsetRight()),
                            Math.max(systemBars.bottom, cutout.getSafeInsetBottom())
                    );
                } else {
                    // Если нет выреза камеры, используем стандартную обработку
                    v.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            systemBars.bottom
                    );
                }
            }else{
                //portrait
                v.setPadding(
                        left_padding_default,
                        systemBars.top,
                        right_padding_default,
                        systemBars.bottom
                );
            }

            // Возвращаем insets для дальнейшей обработки
            return windowInsets;
        });
    }

    /**
     * The same view serves as both the focus area and the height source.
     */
    public static void setInsetsWithKeyboard(View root_view, View fields_view, OnInsetsAppliedListener listener) {
        setInsetsWithKeyboard(root_view, fields_view, fields_view, listener);
    }
    
    public static void setInsetsWithKeyboard(View root_view, View focusableField, View heightSourceField, OnInsetsAppliedListener listener) {
        final int left_padding_default = root_view.getPaddingLeft();
        final int top_padding_default = root_view.getPaddingTop();
        final int right_padding_default = root_view.getPaddingRight();
        final int bottom_padding_default = root_view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root_view, (v, windowInsets) -> {
            Logger.i(Tag, "setOnApplyWindowInsetsListener", false);
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

            Logger.i(Tag, "systemBars.top " + systemBars.top, false);
            int bottomPadding = systemBars.bottom;

            boolean imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            // Orientation here comes from the configuration, unlike setInsets, which infers it
            // from the side insets.
            boolean isLandscape = v.getResources().getConfiguration().orientation ==
                    android.content.res.Configuration.ORIENTATION_LANDSCAPE;

            // Check if the focusable field or any of its children has focus
            boolean isFieldFocused = focusableField.hasFocus() || (focusableField.findFocus() != null);

            Logger.i(Tag, "IME state: visible=" + imeVisible +
                    ", focusAreaHasFocus=" + focusableField.hasFocus() +
                    ", focusedChild=" + (focusableField.findFocus() != null) +
                    ", imeBottom=" + imeInsets.bottom +
                    ", systemBottom=" + systemBars.bottom +
                    ", paddingBefore=" + v.getPaddingBottom(), false);

            // Keyboard padding is applied only when the keyboard is showing and focus sits inside
            // the focus area, so a keyboard opened for another field leaves the bottom at the bar
            // inset.
            if (imeVisible && isFieldFocused) {
                Logger.i(Tag, "imeVisible && isFieldFocused", false);
                bottomPadding = calculateRequiredBottomPadding2(heightSourceField, v, imeInsets, systemBars.bottom);
            } else {
                Logger.i(Tag, "imeVisible && isFieldFocused false", false);
                bottomPadding = systemBars.bottom;
                Logger.i(Tag, "bottomPadding " + bottomPadding, false);
            }

            if (isLandscape) {
                // Landscape режим - обрабатываем display cutout
                Logger.i(Tag, "isLandscape", false);
                DisplayCutoutCompat cutout = windowInsets.getDisplayCutout();
                // The bottom takes the larger of the keyboard-adjusted padding and the cutout's
                // safe inset.
                if (cutout != null) {
                    v.setPadding(
                            Math.max(systemBars.left, cutout.getSafeInsetLeft()),
                            Math.max(systemBars.top, cutout.getSafeInsetTop()),
                            Math.max(systemBars.right, cutout.getSafeInsetRight()),
                            Math.max(bottomPadding, cutout.getSafeInsetBottom())
                    );
                } else {
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
                }
            } else {
                Logger.i(Tag, "Portrait", false);
                Logger.i(Tag, "bottomPadding " + bottomPadding, false);
                Logger.i(Tag, "systemBars.top " + systemBars.top, false);

                v.setPadding(
                        left_padding_default,
                        systemBars.top,
                        right_padding_default,
                        bottomPadding
                );
            }

            Logger.i(Tag, "IME padding: calculated=" + bottomPadding +
                    ", applied=" + v.getPaddingBottom() +
                    ", targetHeight=" + heightSourceField.getHeight() +
                    ", rootHeight=" + v.getRootView().getHeight(), false);

            return windowInsets;
        });
    }

    /**
     * Unlike the public calculateRequiredBottomPadding, this adds back the keyboard padding
     * already applied, because that padding has already moved the field up on screen; without it,
     * the next dispatch would see the field clear of the keyboard and drop the padding, so the
     * layout would bounce.
     */
    private static int calculateRequiredBottomPadding2(View heightSourceField, View v,
                                                      Insets imeInsets, int systemBottomInset) {
        int[] targetLocation = new int[2];
        heightSourceField.getLocationOnScreen(targetLocation);
        int targetBottom = targetLocation[1] + heightSourceField.getHeight();

        int rootHeight = v.getRootView().getHeight();
        int imeTop = rootHeight - imeInsets.bottom;

        // Это должно включать system bar + уже примененный IME padding
        // Если у нас уже есть паддинг больше system bottom, значит IME уже учтен
        int paddingExcludingSystem = v.getPaddingBottom() - systemBottomInset;
        if (paddingExcludingSystem < 0) paddingExcludingSystem = 0;

        // Example: system bottom 48 and current padding 48, so none is applied yet, field bottom
        // 1700, root 2400 and keyboard 900 giving imeTop 1500: needed is 0 + 200 and the result is
        // 248. Once the field has moved up to 1500, needed is 200 + 0 and the result stays 248.
        int needed = paddingExcludingSystem + (targetBottom - imeTop);
        // A field already above the keyboard makes needed negative, which is clamped, so the
        // result never drops below the system bar inset.
        int requiredBottomPadding = systemBottomInset + Math.max(0, needed);

        Logger.i(Tag, "IME geometry: targetBottom=" + targetBottom +
                ", imeTop=" + imeTop +
                ", screenHeight=" + rootHeight +
                ", alreadyApplied=" + paddingExcludingSystem +
                ", needed=" + needed +
                ", result=" + requiredBottomPadding, false);

        return requiredBottomPadding;
    }

    public static void setInsetsForDialog( View root_view){
        // Below API 29 the listener reapplies the view's current padding, read live when insets
        // arrive, so insets leave the dialog's padding unchanged; from 29 up, the full setInsets
        // handling applies.
        if( Build.VERSION.SDK_INT < 29 ){
            // Установка обработчика для применения insets
            ViewCompat.setOnApplyWindowInsetsListener(root_view, (v, windowInsets) -> {
                v.setPadding(
                        root_view.getPaddingLeft(),
                        root_view.getPaddingTop(),
                        root_view.getPaddingRight(),
                        root_view.getPaddingBottom()
                );
                return windowInsets;
            });
        }else {
            setInsets(root_view);
        }
    }

    public static void setStatusBarsColor(Window window, boolean isNightMode) {
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(window, window.getDecorView());
        // A light appearance means dark icons, chosen for day mode; night mode gets light icons.
        windowInsetsController.setAppearanceLightStatusBars(!isNightMode);
        windowInsetsController.setAppearanceLightNavigationBars(!isNightMode);
    }

    /**
     * Takes the "app_theme" extra of the login and registration screens: 1 is the light theme, any
     * other value the dark one.
     */
    public static void setStatusBarsColor(Window window, int appTheme) {
        // For example, appTheme 1 passes false and gives dark icons, while 0 or 2 pass true.
        setStatusBarsColor(window, appTheme != 1);
    }

    /**
     * Вычисляет необходимый bottom padding для корректного отображения поля ввода над клавиатурой
     */
    public static int calculateRequiredBottomPadding(View targetView, View rootView,
                                                     Insets imeInsets, Insets systemBarsInsets) {
        // Получаем позицию целевого объекта на экране
        int[] targetLocation = new int[2];
        // Screen coordinates put the field's bottom in the same frame as the keyboard top, which
        // is derived from the root view's height.
        targetView.getLocationOnScreen(targetLocation);
        int targetBottom = targetLocation[1] + targetView.getHeight();

        // Высота клавиатуры
        int keyboardHeight = imeInsets.bottom;

        // Высота экрана
        int screenHeight = rootView.getRootView().getHeight();

        // Позиция верха клавиатуры
        int keyboardTop = screenHeight - keyboardHeight;

        // Если цель перекрыта клавиатурой
        if (targetBottom > keyboardTop) {
            // Вычисляем необходимый паддинг
            int requiredPadding = systemBarsInsets.bottom + (targetBottom - keyboardTop);
            // Example: field bottom 1700, keyboard top 1500 and bar bottom 48 give 248, while a
            // field ending at 1400 returns just 48; padding that is already applied is not taken
            // into account here.
            return requiredPadding;
        } else {
            // Если клавиатура не перекрывает цель, используем системный паддинг
            return systemBarsInsets.bottom;
        }
    }

}
