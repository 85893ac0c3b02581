/*
 * Small stand-in for the ColorPicker library's ColorPickerView, written for this project (the
 * library is served by no registry here). A saturation/value square for the current hue above a
 * hue bar, drawn with Canvas; touching either picks a colour, which goes to the subscribed
 * observers with fromUser true. setInitialColor sets the colour exactly and reports it with
 * fromUser false.
 */
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final List<ColorObserver> observers = new ArrayList<>();
    private final float[] hsv = new float[3];
    private int color = Color.BLACK;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private final float density;
    private boolean touchingHue;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        Color.colorToHSV(color, hsv);
    }

    public void setInitialColor(int color) {
        this.color = color;
        Color.colorToHSV(color, hsv);
        invalidate();
        notifyObservers(false);
    }

    public int getColor() {
        return color;
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    private void notifyObservers(boolean fromUser) {
        for (ColorObserver observer : observers) {
            observer.onColor(color, fromUser, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(240 * density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float barHeight = 24 * density;
        float left = getPaddingLeft();
        float right = w - getPaddingRight();
        float bottom = h - getPaddingBottom();
        hueRect.set(left, bottom - barHeight, right, bottom);
        svRect.set(left, getPaddingTop(), right, hueRect.top - 8 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saturation grows to the right, value falls to the bottom.
        int pureHue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        fillPaint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0,
                Color.WHITE, pureHue, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, fillPaint);
        fillPaint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom,
                Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, fillPaint);
        fillPaint.setShader(new LinearGradient(hueRect.left, 0, hueRect.right, 0,
                HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, fillPaint);

        // The marker contrasts with the colour under it.
        markerPaint.setColor(hsv[2] > 0.5f && hsv[1] < 0.5f ? Color.BLACK : Color.WHITE);
        float x = svRect.left + hsv[1] * svRect.width();
        float y = svRect.top + (1 - hsv[2]) * svRect.height();
        canvas.drawCircle(x, y, 6 * density, markerPaint);
        markerPaint.setColor(Color.BLACK);
        float hueX = hueRect.left + hsv[0] / 360f * hueRect.width();
        canvas.drawRect(hueX - 2 * density, hueRect.top, hueX + 2 * density, hueRect.bottom, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || svRect.isEmpty() || hueRect.isEmpty()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchingHue = event.getY() >= hueRect.top - 4 * density;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float x = Math.max(0f, Math.min(1f, (event.getX() - svRect.left) / svRect.width()));
        if (touchingHue) {
            hsv[0] = Math.min(x * 360f, 359.9f);
        } else {
            hsv[1] = x;
            hsv[2] = 1 - Math.max(0f, Math.min(1f, (event.getY() - svRect.top) / svRect.height()));
        }
        // The colour keeps whatever alpha it already had, because this stub has no alpha slider,
        // and its hue bar and saturation/value square stand in for a brightness slider. The
        // library's picker, by contrast, can show alpha and brightness sliders beside its round
        // colour wheel.
        color = Color.HSVToColor(Color.alpha(color), hsv);
        invalidate();
        notifyObservers(true);
        return true;
    }
}
