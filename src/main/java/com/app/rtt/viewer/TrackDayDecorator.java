/*
 * Colors days in a Material date picker: days in the selected list get one highlight color and
 * days with tracks get another. The selected color wins when a day is in both lists. Both date
 * lists survive parceling as year, month and day triples. The colors are not written, so they are
 * rebuilt from resources the first time getBackgroundColor runs after unparceling. setDates and
 * setSelectedDates replace a list and wake any thread waiting on this object.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.material.datepicker.DayViewDecorator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackDayDecorator extends DayViewDecorator {

    private ColorStateList backgroundHighlightColor;
    private ColorStateList selectedHighlightColor;
    /**
     * Days that have tracks; they are compared by year, month and day only, so the time of day is
     * ignored.
     */
    private List<Calendar> myDates;
    private List<Calendar> selectedDates;


    @SuppressWarnings({"RedundantSuppression"})
    public TrackDayDecorator(Context context, List<Calendar> arr) {
        myDates = arr;
        initialize(context);
        // Starts empty so the selected-day check works before setSelectedDates is called.
        selectedDates = new ArrayList<>();
    }

    /**
     * Создание из Parcel объекта
     */
    private TrackDayDecorator(Parcel in) {
        // resolve entities passed as Parcelable param
        List<Calendar> myDatesData = readDates(in);
        myDates = myDatesData;


        // Read in the same order writeToParcel writes them: track days first, then selected days.
        List<Calendar> respondDates = readDates(in);
        selectedDates = respondDates;
    }


    @Override
    public void initialize(Context context) {

        int lhl_color = context.getResources().getColor(R.color.md_theme_tertiaryContainer);
        int border_color = context.getResources().getColor(R.color.colorButtonTint);

        backgroundHighlightColor = ColorStateList.valueOf(lhl_color);
        selectedHighlightColor = ColorStateList.valueOf(border_color);


    }

    public List<Calendar> getSelectedDates() {
        return selectedDates;
    }

    public void setSelectedDates(List<Calendar> arr) {
        selectedDates = arr;
        // Threads blocked in wait() on this decorator are released after the new list is in place.
        synchronized (this) {
            this.notifyAll();
        }
    }



    @Override
    public ColorStateList getBackgroundColor(Context context, int year, int month, int day, boolean valid, boolean selected) {

        // Instances made from a Parcel have no colors yet, so they are loaded here from the given
        // context.
        if ((backgroundHighlightColor == null) || (selectedHighlightColor == null)) {
            initialize(context);
        }

        // Checked first, so a day in both lists shows the selected color; invalid or already
        // selected days return null and keep the default background.
        if (valid &&!selected&& shouldShowHighlightSelected(year, month, day)) {
            return selectedHighlightColor;
        }

        if (valid &&!selected&& shouldShowHighlight(year, month, day)) {
            return backgroundHighlightColor;
        }
        return null;
    }


    // days with tracks
    private boolean shouldShowHighlight(int year, int month, int day) {

        boolean res = false;
        // Scans the whole list without stopping at a match; an empty list yields false, and the
        // list must not be null.
        int arr_size=myDates.size();

        for (int i = 0; i < arr_size; i++) {

            Calendar calendar = myDates.get(i);
            if (calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.DAY_OF_MONTH) == day && calendar.get(Calendar.YEAR) == year) {
                res = true;
            }

        }
        return res;
    }

    // selected days
    private boolean shouldShowHighlightSelected(int year, int month, int day) {
        boolean res = false;
        int arr_size = selectedDates.size();

        for (int i = 0; i < arr_size; i++) {
            Calendar calendar = selectedDates.get(i);
            if (calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.DAY_OF_MONTH) == day && calendar.get(Calendar.YEAR) == year) {
                res = true;
            }
        }

        return res;
    }

    public void setDates(List<Calendar> arr) {
        myDates = arr;

        synchronized (this) {
            this.notifyAll();
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // write myDates
        List<Calendar> myDatesParcel = myDates;
        writeDates(dest, myDatesParcel);

        // write selectedDates
        List<Calendar> selectedDatesParcel = selectedDates;
        writeDates(dest, selectedDatesParcel);
    }


    /**
     * Записать в Parcel список дат
     *
     * @param out   - куда писать
     * @param dates - что писать
     */
    private static void writeDates(Parcel out, List<Calendar> dates) {
        // A null list is written as a count of 0, so it reads back as an empty list.
        out.writeInt(dates == null ? 0 : dates.size());
        if (dates != null) {
            for (Calendar calendar : dates) {
                out.writeInt(calendar.get(Calendar.YEAR));
                out.writeInt(calendar.get(Calendar.MONTH));
                out.writeInt(calendar.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

    private static List<Calendar> readDates(Parcel in) {
        int nbDates = in.readInt();
        List<Calendar> result = new ArrayList<>(nbDates);
        for (int j = 0; j < nbDates; j++) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            // Java evaluates the arguments left to right, so the three reads take year, month and
            // day in the order writeDates wrote them; the earlier clear() leaves the time fields
            // zeroed.
            calendar.set(in.readInt(), in.readInt(), in.readInt());
            result.add(calendar);
        }
        return result;
    }

    /**
     * Для создания объектов данного класса из Parcel объекта
     */
    public static final Parcelable.Creator<TrackDayDecorator> CREATOR = new Parcelable.Creator<TrackDayDecorator>() {

        @Override
        public TrackDayDecorator createFromParcel(Parcel in) {
            return new TrackDayDecorator(in);

        }

        @Override
        public TrackDayDecorator[] newArray(int size) {
            return new TrackDayDecorator[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }


}
