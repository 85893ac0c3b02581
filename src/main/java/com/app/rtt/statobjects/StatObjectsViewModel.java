/*
 * Runs the stationary objects' network work and holds the results as LiveData that the screens
 * observe. Every request carries authParams (login, hashed password, action) to the objects script
 * and runs on a new thread, posting its answer when it is done; requests are neither queued nor
 * cancelled. loadStatObjects posts the list and, on success, rewrites table_stat_objects.
 * loadImageFromServer depends on that posted list to find an object's image path, so it does
 * nothing until a load has arrived. Icons are kept as files in the stat_objects folder under the
 * app's files directory, and getImageFromPng reads them for the adapter.
 */
package com.app.rtt.statobjects;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's stationary objects: loads them from /statobjects.php (action get), keeps them in
 * table_stat_objects for the map's info dialog, saves and deletes them, and fetches their icons,
 * which are kept as PNG files named after the icon id. Requests run on their own threads.
 */
public class StatObjectsViewModel extends AndroidViewModel {
    private final String Tag = "StatObjectsViewModel";
    /**
     * Only loadStatObjects sets this; loadImageFromServer reads its current value.
     */
    private final MutableLiveData<StatObjectsData> statObjectsData = new MutableLiveData<>();
    private final MutableLiveData<String> deleteResultData = new MutableLiveData<>();
    /**
     * One answer string per object, in the order deleteStatObjects received them.
     */
    private final MutableLiveData<List<String>> deleteResultsData = new MutableLiveData<>();
    private final MutableLiveData<String> saveResultData = new MutableLiveData<>();
    private final MutableLiveData<ObjectImage> imageFileData = new MutableLiveData<>();

    public StatObjectsViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<StatObjectsData> getStatObjectsLiveData() {
        return statObjectsData;
    }

    public LiveData<String> getDeleteResultData() {
        return deleteResultData;
    }

    public LiveData<List<String>> getDeleteResultsData() {
        return deleteResultsData;
    }

    public LiveData<String> getSaveResultData() {
        return saveResultData;
    }

    public LiveData<ObjectImage> getImageFileFromServer() {
        return imageFileData;
    }

    /**
     * Posts the objects answer as StatObjectsData: the server's result code and, on 1000, the
     * objects, which also replace the rows of table_stat_objects. No answer gives result 0. The
     * map asks with mode 0, every reload with 1; the request is the same.
     */
    public void loadStatObjects(int mode) {
        new Thread(() -> {
            Logger.v(Tag, "Load stat objects, mode " + mode, false);
            Map<String, String> params = authParams("get");
            params.put("app", "mda");
            // This default answer, result 0 with no objects, is posted whenever the request or the
            // parsing fails.
            StatObjectsData data = new StatObjectsData(0, 0, new ArrayList<>());
            try {
                JSONObject json = new JSONObject(HttpTools.get_https_post_response(getApplication(),
                        WebApi.getStatObjectsPhpPath(getApplication()), params));
                ArrayList<StatObject> list = new ArrayList<>();
                // A missing data array gives an empty list instead of an error.
                JSONArray array = json.optJSONArray("data");
                for (int i = 0; array != null && i < array.length(); i++)
                    list.add(new StatObject(array.getJSONObject(i)));
                // A missing result throws and keeps the default; the count is the number of
                // objects parsed. For example, result 1000 with two entries in data gives
                // StatObjectsData(1000, 2, list) and two table rows.
                data = new StatObjectsData(json.getInt("result"), list.size(), list);
                // Only a success replaces the table, so a failed load keeps the rows the info
                // dialog last had.
                if (data.getResult() == 1000)
                    storeStatObjects(list);
            } catch (Exception e) {
                Logger.e(Tag, "", e, false);
            }
            // postValue is used because this runs off the main thread; when values are posted in
            // quick succession, observers may see only the last one.
            statObjectsData.postValue(data);
        }).start();
    }

    /** Adds the object (id 0) or changes it; the answer, [{"result":1000,"id":n}], goes to getSaveResultData. */
    public void saveStatObject(StatObject statObject) {
        new Thread(() -> {
            Map<String, String> params = authParams("save");
            params.put("id", String.valueOf(statObject.id));
            params.put("name", statObject.name);
            params.put("lat", String.valueOf(statObject.latitude));
            params.put("lon", String.valueOf(statObject.longitude));
            params.put("type", String.valueOf(statObject.type));
            params.put("code", statObject.code);
            params.put("color", statObject.color);
            params.put("icon", String.valueOf(statObject.iconId));
            // The raw answer string is posted as is; EditStatObjectActivity reads its result code.
            saveResultData.postValue(HttpTools.get_https_post_response(getApplication(),
                    WebApi.getStatObjectsPhpPath(getApplication()), params));
        }).start();
    }

    public void deleteStatObject(StatObject statObject) {
        new Thread(() -> deleteResultData.postValue(delete(statObject))).start();
    }

    /** One delete request per object; the answers are posted together, in order. */
    public void deleteStatObjects(ArrayList<StatObject> statObjects) {
        new Thread(() -> {
            List<String> results = new ArrayList<>();
            for (StatObject statObject : statObjects)
                results.add(delete(statObject));
            deleteResultsData.postValue(results);
        }).start();
    }

    /**
     * This runs on the caller's thread, and both delete methods call it from their own background
     * thread; deleteStatObjects therefore sends its requests one after another.
     */
    private String delete(StatObject statObject) {
        Map<String, String> params = authParams("delete");
        params.put("id", String.valueOf(statObject.id));
        return HttpTools.get_https_post_response(getApplication(), WebApi.getStatObjectsPhpPath(getApplication()), params);
    }

    /**
     * Downloads the icon of the loaded object statId (its image path on the platform) into the
     * file that getImageFromPng finds for iconId, then posts that file with statId.
     */
    public void loadImageFromServer(int iconId, String color, int statId) {
        // The image path is looked up on the calling thread in the posted list; if no loaded
        // object has statId, or its image is empty, nothing is downloaded and nothing is posted.
        String image = "";
        StatObjectsData data = statObjectsData.getValue();
        if (data != null)
            for (StatObject statObject : data.getStatObjects())
                if (statObject.id == statId) image = statObject.image;
        if (image.isEmpty()) return;
        String url = WebApi.getHttpsApiDomainPath(getApplication()) + "/" + image;
        new Thread(() -> {
            Logger.v(Tag, "Load " + color + " image " + iconId + " from " + url, false);
            File file = new File(getImageFolder(getApplication()), iconId + ".png");
            // The data goes first to a file suffixed with statId. Two downloads of the same icon
            // for different objects then don't write one file at once, and a half-written file
            // never appears under the icon's name.
            File part = new File(file.getPath() + "." + statId);
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which stops the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } catch (Exception e) {
                Logger.e(Tag, "", e, false);
                // A failed download removes its partial file and posts nothing.
                part.delete();
                return;
            }
            // The rename puts the complete file under iconId.png, where getImageFromPng and the
            // adapter find it.
            part.renameTo(file);
            // Each image is delivered (postValue would keep only the last of several).
            new Handler(Looper.getMainLooper()).post(() -> imageFileData.setValue(new ObjectImage(statId, file)));
        }).start();
    }

    /** The kept icon file of that name, or null when it has not been loaded yet. */
    public static File getImageFromPng(Context context, String fileName) {
        File file = new File(getImageFolder(context), fileName);
        // An empty file counts as missing, so the adapter falls back to the default icon.
        return file.isFile() && file.length() > 0 ? file : null;
    }

    private static File getImageFolder(Context context) {
        File folder = new File(context.getFilesDir(), "stat_objects");
        // mkdirs does nothing when the folder already exists, so every call can make this step
        // safely.
        folder.mkdirs();
        return folder;
    }

    private Map<String, String> authParams(String action) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
        Map<String, String> params = new HashMap<>();
        params.put("username", settings.getString("pref_lgt_login", ""));
        // The stored password is sent as the hash that CustomTools.getMD5String gives.
        params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
        params.put("action", action);
        return params;
    }

    private void storeStatObjects(ArrayList<StatObject> list) {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            // The delete and the inserts share one transaction. If any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back, which leaves the
            // old rows.
            db.beginTransaction();
            db.delete("table_stat_objects", null, null);
            for (StatObject statObject : list) {
                ContentValues values = new ContentValues();
                // The ids and coordinates are stored as text.
                values.put("stat_id", String.valueOf(statObject.id));
                values.put("stat_type", statObject.type);
                values.put("stat_code", statObject.code);
                values.put("stat_name", statObject.name);
                values.put("stat_pic", statObject.image);
                values.put("stat_lat", String.valueOf(statObject.latitude));
                values.put("stat_lon", String.valueOf(statObject.longitude));
                db.insert("table_stat_objects", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The openDatabase above is always matched by this closeDatabase, whatever happens in
            // the transaction.
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * A stationary object: type 1 serves all trackers, type 2 the tracker code (or ident). Its
     * icon iconId is drawn in color. Objects sort by name, ignoring case.
     */
    public static class StatObject implements Comparable<StatObject> {
        private int id;
        /**
         * These defaults apply to new objects and to anything a JSON answer lacks: type 1, icon 1
         * and empty strings.
         */
        private int type = 1;
        private String code = "";
        private String ident = "";
        private String name = "";
        private double latitude;
        private double longitude;
        private String color = "";
        private int iconId = 1;
        private String image = "";
        private boolean show = true;

        public StatObject() {
        }

        StatObject(JSONObject json) {
            id = json.optInt("id");
            type = json.optInt("type", 1);
            code = json.optString("code");
            ident = json.optString("ident");
            name = json.optString("name");
            // optDouble gives NaN when lat or lon is absent.
            latitude = json.optDouble("lat");
            longitude = json.optDouble("lon");
            color = json.optString("color");
            iconId = json.optInt("icon", 1);
            image = json.optString("image");
        }

        public int getId() { return id; }

        public int getType() { return type; }

        public String getCode() { return code; }

        public String getIdent() { return ident; }

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public double getLatitude() { return latitude; }

        public void setLatitude(double latitude) { this.latitude = latitude; }

        public double getLongitude() { return longitude; }

        public void setLongitude(double longitude) { this.longitude = longitude; }

        public String getColor() { return color; }

        public int getIconId() { return iconId; }

        public void setShow(boolean show) { this.show = show; }

        @Override
        public int compareTo(StatObject o) {
            // The comparison ignores case, so names a and B sort as a, B.
            return name.compareToIgnoreCase(o.name);
        }
    }

    /** The answer of a load: the server's result code, the number of objects and the objects. */
    public static class StatObjectsData {
        private final int result;
        /**
         * When loadStatObjects builds the data, this equals the size of the list.
         */
        private final int objectCount;
        private final ArrayList<StatObject> statObjects;

        public StatObjectsData(int result, int objectCount, ArrayList<StatObject> statObjects) {
            this.result = result;
            this.objectCount = objectCount;
            this.statObjects = statObjects;
        }

        public int getResult() { return result; }

        public int getObjectCount() { return objectCount; }

        public ArrayList<StatObject> getStatObjects() { return statObjects; }
    }

    /** A downloaded icon file and the object it was loaded for. */
    public static class ObjectImage {
        /**
         * statId tells observers which object's icon has arrived, since several downloads can
         * finish in any order.
         */
        public final int statId;
        public final File file;

        ObjectImage(int statId, File file) {
            this.statId = statId;
            this.file = file;
        }
    }
}
