/*
 * Loads a device's tables of value pairs from the server on a background thread and turns the JSON
 * reply into Table objects made of Row pairs. The list is published through listLiveData, and a
 * failed load falls back to the raw reply cached in default shared preferences under the IMEI plus
 * "_tables". Edits and deletions change a copy of that list, send the whole list with
 * Commons.sendTrackerTarTable, and report the server code as a string through sendData. Row
 * imports read semicolon-separated lines and post them through importData; their status is read
 * once through getImportResult.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TarrViewModel extends AndroidViewModel {

    /**
     * Status codes kept in result and importResult; RESULT_BUFFER_READ marks tables that were
     * rebuilt from the preference cache after a failed load.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_EMPTY = 2;
    public static final int RESULT_NO_CONNECTION = 3;
    public static final int RESULT_BUFFER_READ = 4;

    /**
     * Assigned at the end of the constructor, so it holds the most recently created model and is
     * null until one has been built.
     */
    private static TarrViewModel instance = null;

    /**
     * One named table: id is the JSON key it was stored under in "data", name is that entry's "n"
     * string, and rows are the pairs of its "t" object in the order that names() returned them.
     */
    public static class Table
    {
        private String id;
        private String name;
        private ArrayList<Row> rows;

        public Table(String id, String name)
        {
            this.id = id;
            this.name = name;
            rows = new ArrayList<>();
        }

        /**
         * Stores the given list itself, so later changes made through that list also show up in
         * this table.
         */
        public Table(String id, String name, ArrayList<Row> rows)
        {
            this.id = id;
            this.name = name;
            this.rows = rows;
        }

        public Table()
        {
            this.id = "";
            this.name = "";
            rows = new ArrayList<>();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<Row> getRows() {
            return rows;
        }

        public void setRows(ArrayList<Row> rows) {
            this.rows = rows;
        }
    }

    /**
     * realValue is a key of a table's "t" object, or the first field of an imported line;
     * viewValue is the string stored under that key, or the second field.
     */
    public static class Row
    {
        private String realValue;
        private String viewValue;

        public Row(String realValue, String viewValue)
        {
            this.realValue = realValue;
            this.viewValue = viewValue;
        }

        public void setRealValue(String realValue) {
            this.realValue = realValue;
        }

        public void setViewValue(String viewValue) {
            this.viewValue = viewValue;
        }

        public String getRealValue() {
            return realValue;
        }

        public String getViewValue() {
            return viewValue;
        }
    }

    /**
     * Called from the loading, sending and deleting threads as well as from the parser, so the
     * value seen through getResult is whichever of them wrote last.
     */
    public void setResult(int result)
    {
        this.result = result;
    }

    public static TarrViewModel getInstance()
    {
        return instance;
    }

    private final String Tag = "TarrViewModel";
    /**
     * Holds the current table list; sendTableToServer and deleteTable edit a copy of it and post
     * that copy when the server accepts it.
     */
    private MutableLiveData<ArrayList<Table>> listLiveData = new MutableLiveData<>();
    /**
     * Carries the result code of the last send or delete as a string, or "-1" when the server
     * reply was null or empty or no list had been loaded yet.
     */
    private MutableLiveData<String> sendData = new MutableLiveData<>();
    private String imei;

    private int result = 0;

    /**
     * Rows produced by the import methods; an empty list is posted when the file is missing,
     * cannot be read or is empty, or a line is malformed.
     */
    private MutableLiveData<ArrayList<Row>> importData = new MutableLiveData<>();
    private int importResult = 0;

    /**
     * imei is assigned before loadData starts its thread, because that thread reads it for the
     * request and for the cache key.
     */
    public TarrViewModel(@NonNull Application application, String imeiDevice)
    {
        super(application);

        Logger.v(Tag, "Create model", false);

        imei = imeiDevice;
        loadData();
        instance = this;

    }

    public LiveData<ArrayList<Table>> getData()
    {
        return  listLiveData;
    }

    public MutableLiveData<String> getSendData()
    {
        return  sendData;
    }

    /**
     * Requesting, parsing and caching run on a new thread, and the finished list is handed to the
     * main thread through a Handler because setValue may only be called there.
     */
    private void loadData()
    {
        Thread th = new Thread()
        {
            @Override
            public void run()
            {
                super.run();

                Logger.v(Tag,"Loading tar tables. Start data loading", false);

                // args stays empty when there is no connection; it is written to the cache only
                // when the load ended as RESULT_OK or RESULT_EMPTY, and for RESULT_EMPTY the raw
                // reply is what gets stored.
                String args = "";
                ArrayList<Table> result = new ArrayList<>();

                if(CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
                    args = Commons.loadTrackerTarTable(getApplication().getApplicationContext(), imei);
                    Logger.v(Tag, "Load result: " + args, false);

                    // parseTable sets RESULT_ERROR or RESULT_EMPTY on failure; on success it
                    // leaves the code as the constructor or reload left it, which is 0
                    // (RESULT_OK).
                    result = parseTable(args);
                }
                else
                {
                    setResult(RESULT_NO_CONNECTION);
                }

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());

                // On failure fall back to the tables cached from the last successful load
                if(getResult() != TarrViewModel.RESULT_OK && getResult() != TarrViewModel.RESULT_EMPTY){

                    // A cached reply that parses again (a cached 10061 as an empty list) is marked
                    // RESULT_BUFFER_READ; one that fails to parse, or no cached reply, keeps the
                    // failure code.
                    String oldTables = sharedPreferences.getString(imei + "_tables", "");

                    if(oldTables.length() != 0) {

                        int loadResult = getResult();
                        setResult(TarrViewModel.RESULT_OK);
                        result = parseTable(oldTables);
                        setResult(getResult() == TarrViewModel.RESULT_ERROR ? loadResult : TarrViewModel.RESULT_BUFFER_READ);
                    }
                }
                else
                {
                    // commit writes synchronously, which here happens on the worker thread rather
                    // than the main thread.
                    sharedPreferences.edit().putString(imei + "_tables",args).commit();
                }

                // Copied into an effectively final local so the lambda posted below can capture
                // it.
                ArrayList<Table> listresult = result;

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() ->
                {
                    Logger.v(Tag, "Data load complete", false);
                    listLiveData.setValue(listresult);
                });
            }

            // Expects a JSON array whose first object has an integer "result" and, when that is
            // 1000, a "data" object keyed by table id, each entry holding "n" and a "t" object.
            // Example: [{"result":1000,"data":{"7":{"n":"A","t":{"1":"x"}}}}] yields one Table
            // with id "7", name "A" and a single Row("1","x").
            private ArrayList<Table> parseTable(String arg)
            {
                ArrayList<Table> res = new ArrayList<>();

                try
                {
                    if(arg == null || arg.length() == 0)
                    {
                        setResult(RESULT_ERROR);
                        return res;
                    }

                    JSONArray jTarrArray = new JSONArray(arg);
                    JSONObject jTarr = jTarrArray.getJSONObject(0);

                    // A missing or null "result" counts as 0, which matches neither branch, so the
                    // list comes back empty as RESULT_ERROR.
                    int result = (jTarr.isNull("result")) ? 0 : jTarr.getInt("result");
                    if(result == 1000)
                    {
                        JSONArray namesArray = jTarr.getJSONObject("data").names();

                        for(int index = 0; index < namesArray.length(); index++)
                        {
                            JSONObject obj = jTarr.getJSONObject("data").getJSONObject(namesArray.get(index).toString()).getJSONObject("t");

                            Table newOne = new Table(namesArray.get(index).toString(), jTarr.getJSONObject("data").getJSONObject(namesArray.get(index).toString()).getString("n"));

                            JSONArray rowNamesArray = jTarr.getJSONObject("data").getJSONObject(namesArray.getString(index)).getJSONObject("t").names();

                            ArrayList<Row> rows = new ArrayList<>();

                            for(int rowIndex = 0; rowIndex < rowNamesArray.length(); rowIndex++)
                            {
                                Row newRow = new Row(rowNamesArray.getString(rowIndex), jTarr.getJSONObject("data").getJSONObject(namesArray.getString(index)).getJSONObject("t").getString(rowNamesArray.getString(rowIndex)));
                                rows.add(newRow);
                            }

                            newOne.setRows(rows);
                            res.add(newOne);
                        }
                    }
                    else
                    {
                        // Only 10061 is turned into RESULT_EMPTY; any other code returns an empty
                        // list as RESULT_ERROR.
                        if(result == 10061){
                            TarrViewModel.this.setResult(RESULT_EMPTY);
                        }
                        else{
                            TarrViewModel.this.setResult(RESULT_ERROR);
                        }
                    }
                }
                catch (JSONException e)
                {
                    // Any broken entry, such as one missing "n" or "t", stops the parse; tables
                    // that were already added stay in the returned list.
                    e.printStackTrace();
                    setResult(TarrViewModel.RESULT_ERROR);
                }

                return  res;
            }
        };


        th.start();
    }

    public int getResult()
    {
        return result;
    }

    /**
     * Resets the status to RESULT_OK before loading, so a code left from the previous load does
     * not send this load into the cache fallback.
     */
    public void reload()
    {
        result = 0;
        loadData();
    }

    /**
     * When lastEditId is empty, the table replaces the entry with the same id or is appended if
     * none matches. Otherwise it replaces the entry whose id equals lastEditId, and nothing is
     * added if no entry matches. The whole list is then sent, and it is republished only when the
     * reply's result is 1000.
     */
    public void sendTableToServer(final String imei, final Table table, final String lastEditId)
    {
        Logger.v(Tag, "Send table to server", false);

        Thread th = new Thread(() ->
        {
            // Works on a copy of the list held by listLiveData, so the changes below reach it
            // only after the server has accepted them.
            ArrayList<Table> current = getData().getValue();
            if(current == null)
            {
                sendData.postValue("-1");
                return;
            }
            ArrayList<Table> newData = new ArrayList<>(current);

            boolean findMatch = false;
            int editPosition = 0;

            if(lastEditId.length() ==0)
            {
                for(int index = 0; index < newData.size(); index++)
                {
                    if(newData.get(index).getId().equals(table.getId()))
                    {
                        findMatch = true;
                        editPosition = index;
                        break;
                    }
                }

                if(findMatch)
                {
                    newData.set(editPosition, table);
                }
                else
                {
                    newData.add(table);
                }
            }
            else
            {
                for(int index = 0; index < newData.size(); index++)
                {
                    if(newData.get(index).getId().equals(lastEditId))
                    {
                        newData.set(index, table);
                        break;
                    }
                }
            }

            String lg = Commons.sendTrackerTarTable(getApplication().getApplicationContext(), imei, newData);

            Logger.v(Tag, "Send result: " + lg, false);

            // Stays 0 when the reply is not valid JSON; set to -1 when the reply is null or empty.
            int requestResult = 0;

            if (lg != null && lg.length() != 0) {
                JSONArray jArr = null;
                try {
                    jArr = new JSONArray(lg);
                    JSONObject obj = jArr.getJSONObject(0);
                    requestResult = obj.getInt("result");

                    if (requestResult == 1000) {
                        setResult(RESULT_OK);
                        // postValue is needed because this runs on a worker thread.
                        listLiveData.postValue(newData);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                requestResult = -1;
            }

            // Posted on every path, so observers learn the outcome of failures as well as
            // successes.
            sendData.postValue(String.valueOf(requestResult));
        });

        th.start();
    }

    /**
     * Removes the first table whose id matches and sends the remaining list. On a result of 1000
     * the status becomes RESULT_EMPTY if no tables are left or RESULT_OK otherwise, and the list
     * is then republished.
     */
    public void deleteTable(final String imei, final Table table)
    {
        Logger.v(Tag, "Deleting notify. Send parameter to server", false);

        Thread th = new Thread(() ->
        {
            ArrayList<Table> current = getData().getValue();
            if(current == null)
            {
                sendData.postValue("-1");
                return;
            }
            ArrayList<Table> newData = new ArrayList<>(current);
            for(int index = 0; index < newData.size(); index++)
            {
                if(newData.get(index).getId().equals(table.getId()))
                {
                    newData.remove(index);
                    break;
                }
            }

            String lg = Commons.sendTrackerTarTable(getApplication().getApplicationContext(), imei, newData);

            Logger.v(Tag, "Send result: " + lg, false);

            int requestResult = 0;

            if (lg != null && lg.length() != 0) {
                JSONArray jArr = null;
                try {
                    jArr = new JSONArray(lg);
                    JSONObject obj = jArr.getJSONObject(0);
                    requestResult = obj.getInt("result");

                    if (requestResult == 1000)
                    {
                        if(newData.size() != 0)
                        {
                            setResult(TarrViewModel.RESULT_OK);
                        }
                        else
                        {
                            setResult(TarrViewModel.RESULT_EMPTY);
                        }

                        listLiveData.postValue(newData);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                requestResult = -1;
            }

            sendData.postValue(String.valueOf(requestResult));
        });

        th.start();
    }

    /**
     * Builds a File through java.net.URI and reads it line by line; each line must split on ';'
     * into exactly two fields. Example: "5;Five" gives Row("5","Five"), while "5;Five;x" or "5;"
     * stops the import with RESULT_EMPTY and an empty list.
     */
    public void importRowsFromFile(final String uri)
    {
        Thread thread = new Thread(() ->
        {
            importResult = RESULT_OK;

            File file = null;
            try {
                file = new File(new URI(uri));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // A malformed URI leaves file null, so that case also ends here with RESULT_ERROR.
            if(file == null || !file.exists())
            {
                importResult = RESULT_ERROR;
                importData.postValue(new ArrayList<>());
                return;
            }

            ArrayList<String> lines = new ArrayList<>();

            try {
                String str;
                BufferedReader reader = new BufferedReader(new FileReader(file));

                while ((str = reader.readLine()) != null)
                {
                    lines.add(str);
                }

                reader.close();
            } catch (IOException e) {
                importResult = RESULT_ERROR;
                importData.postValue(new ArrayList<>());
                return;
            }

            // An empty file posts an empty list to importData.
            if(lines.size() == 0)
            {
                importData.postValue(new ArrayList<>());
                return;
            }

            ArrayList<Row> importedRows = new ArrayList<>();

            for(final String line : lines)
            {
                final String delimiter = ";";
                final int dataLen = 2;

                String[] fields = line.split(delimiter);
                // A single bad line discards all rows collected so far.
                if(fields.length != dataLen)
                {
                    importResult = RESULT_EMPTY;
                    importData.postValue(new ArrayList<>());
                    return;
                }

                importedRows.add(new Row(fields[0], fields[1]));
            }

            importData.postValue(importedRows);
        });

        thread.start();
    }

    /**
     * Parses lines exactly like the path-based overload, but opens the stream through the
     * ContentResolver so that a content URI from a DocumentFile can be read.
     */
    public void importRowsFromFile(final DocumentFile file)
    {
        Thread thread = new Thread(() ->
        {
            importResult = RESULT_OK;

            if(file == null || !file.exists())
            {
                importResult = RESULT_ERROR;
                importData.postValue(new ArrayList<>());
                return;
            }

            ArrayList<String> lines = new ArrayList<>();

            try {
                String str;
                InputStream stream = getApplication().getContentResolver().openInputStream(file.getUri());
                BufferedReader reader =  new BufferedReader(new InputStreamReader(stream));

                while ((str = reader.readLine()) != null)
                {
                    lines.add(str);
                }

                reader.close();
            } catch (IOException e) {
                importResult = RESULT_ERROR;
                importData.postValue(new ArrayList<>());
                return;
            }

            if(lines.size() == 0)
            {
                importData.postValue(new ArrayList<>());
                return;
            }

            ArrayList<Row> importedRows = new ArrayList<>();

            for(final String line : lines)
            {
                final String delimiter = ";";
                final int dataLen = 2;

                String[] fields = line.split(delimiter);
                if(fields.length != dataLen)
                {
                    importResult = RESULT_EMPTY;
                    importData.postValue(new ArrayList<>());
                    return;
                }

                importedRows.add(new Row(fields[0], fields[1]));
            }

            importData.postValue(importedRows);
        });

        thread.start();
    }

    /**
     * Returns the code and resets it to RESULT_OK, so a second call reports success until another
     * import changes it.
     */
    public int getImportResult()
    {
        int res = importResult;
        importResult = RESULT_OK;
        return res;
    }

    /**
     * Lets ViewModelProvider build the model with an IMEI, which a no-argument factory could not
     * pass to the constructor.
     */
    public static class TarrViewModelFactory implements ViewModelProvider.Factory
    {
        private Application mApplication;
        private String imei;

        public TarrViewModelFactory(Application application, String imeiDevice)
        {
            this.mApplication = application;
            this.imei = imeiDevice;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass)
        {
            // The unchecked cast holds only when the provider asks for TarrViewModel.
            return (T) new TarrViewModel(mApplication, imei);
        }
    }

    public MutableLiveData<ArrayList<Row>> getImportData()
    {
        return importData;
    }
}
