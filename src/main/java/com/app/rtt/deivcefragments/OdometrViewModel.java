/*
 * Holds one tracker's odometer readings and their events for the UI. It loads them from the server
 * on a background thread and publishes them through LiveData. The constructor starts the first
 * load and reload() repeats it. Each load saves the raw response in SharedPreferences under a key
 * built from the imei, and reads that saved copy back when the request fails or no connection
 * exists. setOdometerValue, setEvent and deleteEvent each run one request on their own thread and
 * post a completion value to setOdmData or setEvent, leaving the status code in result or
 * setOdmResult. setEvent and deleteEvent edit the list odmLiveData already holds and re-post it.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OdometrViewModel extends AndroidViewModel {
    private final String Tag = "OdometerViewModel";
    /**
     * Status codes kept in result and setOdmResult; RESULT_BUFFER_READ marks a list parsed from
     * the saved preferences copy rather than from a fresh server answer.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_EMPTY = 2;
    public static final int RESULT_NO_CONNECTION = 3;
    public static final int RESULT_BUFFER_READ = 4;

    /**
     * After a parse that reaches the first data element, this holds odometers 1, 2 and 3 in that
     * order, so id n sits at index n-1, which the event code relies on when it indexes by odometer
     * id.
     */
    private MutableLiveData<ArrayList<Odometer>> odmLiveData;
    /**
     * Receives the odometer id, as a string, each time setOdometerValue finishes, whether or not
     * the update succeeded.
     */
    private MutableLiveData<String> setOdmData;
    private String imei;
    /**
     * Receives the outcome of setEvent and deleteEvent as a string: the server's result code, 0
     * when the response could not be parsed, or -1 when no response was obtained.
     */
    private MutableLiveData<String> setEvent;
    /**
     * Shared by loading and event calls running on separate threads. It holds whichever one
     * finished last. A value update keeps its own status in setOdmResult.
     */
    private volatile int result = RESULT_OK;
    private volatile int setOdmResult = RESULT_OK;

    /**
     * Set at the end of each constructor run, so it points to the most recently built view model
     * and is null before the first one.
     */
    private static OdometrViewModel instance;

    public static OdometrViewModel getInstance() {
        return instance;
    }

    public MutableLiveData<String> getEvent() {
        return setEvent;
    }

    /**
     * Lets a ViewModelProvider build the view model with the tracker imei, which the default
     * AndroidViewModel factory cannot pass; create ignores modelClass and returns an
     * OdometrViewModel.
     */
    public static class OdometrViewModelFactory implements ViewModelProvider.Factory{
        private Application mApplication;
        private String imei;

        public OdometrViewModelFactory(Application application, String imei) {
            mApplication = application;
            this.imei = imei;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new OdometrViewModel(mApplication, imei);
        }
    }

    public MutableLiveData<ArrayList<Odometer>> getData(){
        return odmLiveData;
    }

    /**
     * Starts the first load at once, so odmLiveData fills asynchronously even before an observer
     * attaches; LiveData keeps the posted list for observers that attach later.
     */
    public OdometrViewModel(@NonNull Application application, String imei) {
        super(application);
        odmLiveData = new MutableLiveData<>();
        setOdmData = new MutableLiveData<>();
        setEvent = new MutableLiveData<>();
        this.imei = imei;
        loadData();
        instance = this;
    }

    /**
     * Every call starts a new thread; two loads started close together run concurrently, and both
     * write result and post a list.
     */
    private void loadData(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                Logger.v(Tag, "Start data loading", false);
                // Starts as RESULT_EMPTY; parseOdometers raises it to RESULT_OK only when it
                // builds a non-empty list, or sets RESULT_ERROR for a null or empty response or
                // bad JSON.
                result = RESULT_EMPTY;
                String loadResult = "";
                ArrayList<Odometer> odmList = new ArrayList<>();
                if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
                    //Соединение есть
                    Context context = getApplication().getApplicationContext();
                    loadResult = Commons.loadTrackerOdometers(context, imei);
                    Logger.v(Tag, "Load result: " + loadResult, false);
                    odmList = parseOdometers(loadResult);
                }
                else {
                    //Нет соединения
                    result = RESULT_NO_CONNECTION;
                }
                //Проверяем на нулевой ответ сервера
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                // OK and EMPTY both count as a real server answer, so the response is saved even
                // when it yields no odometers; a response whose result is not 1000 still
                // overwrites the saved copy. After RESULT_ERROR or RESULT_NO_CONNECTION the saved
                // copy is read instead.
                if ((result == RESULT_OK) || (result == RESULT_EMPTY)) {
                    //Запись загруженных данных в настройки
                    prefs.edit().putString(imei + "_odm", loadResult).commit();
                }
                else {
                    String prefsDataStr = prefs.getString(imei + "_odm", "");
                    // Without a saved copy, the list from above stays and result keeps its error
                    // code.
                    if (prefsDataStr.length() != 0) {
                        odmList = parseOdometers(prefsDataStr);
                        // Set after parsing, so it replaces the RESULT_OK that parseOdometers
                        // writes for a non-empty list.
                        result = RESULT_BUFFER_READ;
                    }
                }
                Logger.v(Tag, "Data load complete", false);
                // postValue is used because this runs off the main thread; observers receive the
                // list on the main thread.
                odmLiveData.postValue(odmList);
            }

            /**
             * Парсинг заданной строки на сбщека одометров и событий
             * @param source - ответ сервера по одометрам и событиям к одометрам
             * @return - сформированный список одометров с их событиями
             */
            private ArrayList<Odometer> parseOdometers(String source){
                // Expects a JSON array whose first object carries result and a data array. Element
                // 0 of data holds the three readings and cntval; later elements are events. For
                // example, data of [readings with cntval 2, e1, e2] gives three odometers with e1
                // and e2 attached to the odometers their own odometer fields name.
                ArrayList<Odometer> odmList = new ArrayList<>();
                try {
                    if ((source != null) && (source.length() != 0)) {
                        JSONArray jsonArray = new JSONArray(source);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // A missing or null result reads as 0, which fails the 1000 check below.
                        int jResult = jsonObject.isNull("result") ? 0 : jsonObject.getInt("result");
                        // Any other code returns the empty list and leaves result as loadData set
                        // it.
                        if (jResult != 1000) {
                            return odmList;
                        }
                        jsonArray = jsonObject.getJSONArray("data");
                        // ost stays -1 when cntval is null, so every later element is skipped and
                        // no events are read.
                        int ost = -1;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (i == 0) {
                                JSONObject jObject = jsonObject.getJSONArray("data").getJSONObject(i);
                                Odometer odometer1 = new Odometer(1, (float) jObject.getDouble("odometr1"));
                                Odometer odometer2 = new Odometer(2, (float) jObject.getDouble("odometr2"));
                                Odometer odometer3 = new Odometer(3, (float) jObject.getDouble("odometr3"));
                                odmList.add(odometer1);
                                odmList.add(odometer2);
                                odmList.add(odometer3);
                                // Only whether cntval is positive matters; the loop still visits
                                // every remaining element of data rather than stopping after
                                // cntval events.
                                ost = jObject.isNull("cntval") ? -1 : jObject.getInt("cntval");
                            } else if ((i > 0) && (ost > 0)) {
                                //Парсим события
                                String eventStr = jsonObject.getJSONArray("data").get(i).toString();
                                // Gson creates the object through EventOdm's no-argument
                                // constructor, so keys missing from the element keep that
                                // constructor's defaults.
                                EventOdm event = new Gson().fromJson(eventStr, EventOdm.class);
                                if (event != null) {
                                    // An odometer field of 1 to 3 selects index 0 to 2; an event
                                    // with odometer 2 goes into the second entry's list.
                                    odmList.get(event.getOdometerId() - 1).addEvent(event);
                                }
                            }
                        }
                        if (odmList.size() != 0) {
                            result = RESULT_OK;
                        }
                    } else {
                        // A null or empty source counts as an error rather than an empty result,
                        // which sends loadData to the saved copy.
                        result = RESULT_ERROR;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    result = RESULT_ERROR;
                }
                return odmList;
            }
        }.start();
    }

    /**
     * Starts another background load; the new list arrives through getData() and the status
     * through getResult().
     */
    public void reload(){
        loadData();
    }

    public int getResult() {
        return result;
    }

    public int getSetOdmResult() {
        return setOdmResult;
    }

    /**
     * One odometer: its id (1 to 3 after parsing), its reading as a float, and the events attached
     * to it.
     */
    public static class Odometer{
        private int id;
        private float value;
        private ArrayList<EventOdm> events;

        /**
         * Keeps the passed list itself, so later addEvent calls also change the caller's list.
         */
        public Odometer(int id, float value, ArrayList<EventOdm> events) {
            this.id = id;
            this.value = value;
            this.events = events;
        }

        public Odometer(int id, float value) {
            this.id = id;
            this.value = value;
            this.events = new ArrayList<>();
        }

        public Odometer() {
            this.id = 0;
            this.value = 0;
            events = new ArrayList<>();
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public float getValue() {
            return value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        /**
         * Returns the live list that setEvent and deleteEvent change in place before re-posting
         * the outer list.
         */
        public ArrayList<EventOdm> getEvents() {
            return events;
        }

        public void setEvents(ArrayList<EventOdm> events) {
            this.events = events;
        }

        public void addEvent(EventOdm event){
            events.add(event);
        }
    }

    /**
     * Установка нового значения для заданного одометра
     * @param odometerId - номер одометра
     * @param value - значение
     */
    public void setOdometerValue(int odometerId, float value){
        // Runs the request on its own thread and reports through setOdmData, leaving the status in
        // setOdmResult.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Logger.v(Tag, "Set new odometer value to server", false);
                if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
                    String loadResult = Commons.sendOdometerValue(getApplication().getApplicationContext(), imei, odometerId, value);
                    Logger.v(Tag, "Request result: " + loadResult, false);
                    // On a JSONException below, setOdmResult becomes RESULT_ERROR.
                    if ((loadResult == null) || (loadResult.length() == 0)) {
                        setOdmResult = RESULT_ERROR;
                    }
                    else {
                        try {
                            JSONArray jsonArray = new JSONArray(loadResult);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            // Only result 1000 maps to RESULT_OK; a missing result reads as 0 and
                            // becomes RESULT_ERROR.
                            int jResult = jsonObject.isNull("result") ? 0 : jsonObject.getInt("result");
                            setOdmResult = (jResult == 1000) ? RESULT_OK : RESULT_ERROR;
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            setOdmResult = RESULT_ERROR;
                        }
                    }
                }
                else {
                    setOdmResult = RESULT_NO_CONNECTION;
                }
                Logger.v(Tag, "Set new odometer value to server finished", false);
                // Posted whatever the outcome, so observers must read getSetOdmResult() to learn whether
                // the value was accepted.
                setOdmData.postValue(String.valueOf(odometerId));
            }
        }.start();
    }

    public MutableLiveData<String> getSetOdmData() {
        return setOdmData;
    }

    /**
     * Настройка событий одометра. Если это новое событие, то на сервер уходит параметр id = -1,
     * если надо модифицировать существующее, то параметр id будет иметь значение отличное от -1
     * @param event - событие
     */
    public void setEvent(EventOdm event){
        new Thread(){
            @Override
            public void run() {
                super.run();
                Logger.v(Tag, "Set new odometer event to server", false);
                // eventId stays -1 when there is no connection or no response; otherwise it
                // becomes the server's result code, which is what setEvent observers receive.
                int eventId = -1;
                int newEventId = 0;
                if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
                    String loadResult = Commons.sendOdometerEvent(getApplication().getApplicationContext(), imei, event);
                    Logger.v(Tag, "Request result: " + loadResult, false);
                    if ((loadResult == null) || (loadResult.length() == 0)) {
                        result = RESULT_ERROR;
                    }
                    else {
                        // Reset to 0 so that a JSON failure before the result is read reports 0
                        // rather than -1.
                        eventId = 0;
                        try {
                            JSONArray jsonArray = new JSONArray(loadResult);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            int jResult = jsonObject.isNull("result") ? 0 : jsonObject.getInt("result");
                            eventId = jResult;
                            // The id the server gives a newly created event, 0 when the ido field
                            // is absent; only used when event.getId() is -1.
                            newEventId = jsonObject.isNull("ido") ? 0 : jsonObject.getInt("ido");
                            result = (jResult == 1000) ? RESULT_OK : RESULT_ERROR;
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            eventId = 0;
                            result = RESULT_ERROR;
                        }
                    }
                }
                else {
                    result = RESULT_NO_CONNECTION;
                }
                Logger.v(Tag, "Set new odometer value to server finished", false);
                if (eventId == 1000 && odmLiveData.getValue() != null) {
                    // Changes the loaded list in place. Before loadData has posted a list there is
                    // none to change; the saved event shows with the next load.
                    ArrayList<Odometer> odometers = odmLiveData.getValue();
                    ArrayList<EventOdm> events = odometers.get(event.getOdometerId() - 1).getEvents();
                    // An existing event replaces the entry with the same id; if no entry matches,
                    // the list stays unchanged but is still re-posted.
                    if (event.getId() != -1) {
                        for (int i = 0; i < events.size(); i++) {
                            if (event.getId() == events.get(i).getId()) {
                                events.set(i, event);
                                break;
                            }
                        }
                    }
                    else {
                        // The new event takes the server's id so a later edit or delete can match
                        // it by id.
                        event.setId(newEventId);
                        events.add(event);
                    }
                    // Re-posts the same list object so observers are notified of the in-place
                    // change.
                    odmLiveData.postValue(odometers);
                }
                setEvent.postValue(String.valueOf(eventId));
            }
        }.start();
    }

    /**
     * Удаление события заданного одометра
     * @param imei - имей трекера
     * @param event - событие
     */
    public void deleteEvent(String imei, EventOdm event){
        // Logged on the caller's thread; the request itself runs on the new thread below.
        Logger.v(Tag, "Deleting odometer event. Send parameter to server", false);
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Taken from the list odmLiveData holds when the thread starts; the removal below
                // works on this same object.
                ArrayList<Odometer> odometers = getData().getValue();
                // The event is removed from the shared list only once the server confirms the
                // deletion, on the main thread where the list is read.
                ArrayList<EventOdm> events = odometers.get(event.getOdometerId() - 1).getEvents();

                String loadResult = Commons.deleteOdometerEvent(getApplication().getApplicationContext(), imei, event.id);
                Logger.v(Tag, "Send result: " + loadResult, false);
                int resultCode = -1;
                if ((loadResult != null) && (loadResult.length() != 0)) {
                    resultCode = 0;
                    try {
                        JSONArray jsonArray = new JSONArray(loadResult);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // getInt throws when result is missing, leaving resultCode at 0 for
                        // observers.
                        resultCode = jsonObject.getInt("result");
                        if (resultCode == 1000) {
                            int size = odometers.size();
                            // Reflects whether any odometers are loaded, not whether this
                            // odometer's event list became empty.
                            result = (size != 0) ? RESULT_OK : RESULT_EMPTY;
                            // The removal and setValue are queued to the main looper, where
                            // setValue must be called.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                //Удаляем
                                for (int i = 0; i < events.size(); i++){
                                    if (event.getId() == events.get(i).getId()){
                                        events.remove(i);
                                        break;
                                    }
                                }
                                odmLiveData.setValue(odometers);
                            });
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Posted on every path, so observers learn of failures too: -1 for no response, 0
                // for unparseable JSON, otherwise the server's code.
                setEvent.postValue(String.valueOf(resultCode));
            }
        }.start();
    }

    /**
     * An event for one odometer, read from JSON by Gson using the keys given in SerializedName.
     * repeat is held as an int 0 or 1 but exposed as a boolean.
     */
    public static class EventOdm {
        @SerializedName("odi")
        private int id;
        @SerializedName("odometr")
        private int odometerId;
        @SerializedName("tpe")
        private int eventType;
        @SerializedName("tpn")
        private int logType;
        @SerializedName("val")
        private int eventValue;
        @SerializedName("dsc")
        private String descrition;
        @SerializedName("d")
        private String date;
        @SerializedName("rInp")
        private int repeatValue;
        @SerializedName("rCh")
        private int repeat;

        /**
         * Pass id -1 for an event not yet on the server; after the server accepts it, setEvent
         * replaces the id with the one the server returns.
         */
        public EventOdm(int id, int odometerId, int eventType, int logType, int eventValue, String descrition, String date, boolean repeat, int repeatValue) {
            this.id = id;
            this.odometerId = odometerId;
            this.eventType = eventType;
            this.logType = logType;
            this.eventValue = eventValue;
            this.descrition = descrition;
            this.date = date;
            this.repeatValue = repeatValue;
            this.repeat = repeat ? 1 : 0;
        }

        /**
         * Defaults used for a new event and for any keys absent from parsed JSON.
         */
        public EventOdm() {
            this.id = 0;
            this.odometerId = 0;
            this.eventType = 1;
            this.logType = 2;
            this.eventValue = 0;
            this.descrition = "";
            this.date = "";
            this.repeatValue = 0;
            this.repeat = 0;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getOdometerId() {
            return odometerId;
        }

        public void setOdometerId(int odometerId) {
            this.odometerId = odometerId;
        }

        public int getEventType() {
            return eventType;
        }

        public void setEventType(int eventType) {
            this.eventType = eventType;
        }

        public int getLogType() {
            return logType;
        }

        public void setLogType(int logType) {
            this.logType = logType;
        }

        public int getEventValue() {
            return eventValue;
        }

        public void setEventValue(int eventValue) {
            this.eventValue = eventValue;
        }

        public String getDescrition() {
            return descrition;
        }

        public void setDescrition(String descrition) {
            this.descrition = descrition;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public int getRepeatValue() {
            return repeatValue;
        }

        public void setRepeatValue(int repeatValue) {
            this.repeatValue = repeatValue;
        }

        /**
         * True only for 1; any other value read from JSON counts as false.
         */
        public boolean isRepeat() {
            return repeat == 1;
        }

        /**
         * Stores the flag as 1 or 0 to match the int field that Gson reads and writes.
         */
        public void setRepeat(boolean repeat) {
            this.repeat = repeat ? 1 : 0;
        }
    }
}
