/*
 * Room database holding report templates and their generated files, with one DAO for both tables.
 * Collection-typed entity fields are stored as Gson JSON text through the nested converters. Room
 * picks each converter by its parameter and return type.
 */
package com.app.rtt.reports.dao;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.app.rtt.reports.Report;
import com.app.rtt.reports.ReportFile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The "reports" database that App_Application builds: report templates and generated files.
 */
@Database(entities = {Report.class, ReportFile.class}, version = 1, exportSchema = false)
@TypeConverters(ReportDb.Converters.class)
public abstract class ReportDb extends RoomDatabase {

    // Room generates this implementation, and callers get the DAO from the built database
    // instance.
    public abstract ReportDao reportDao();

    /**
     * The fields map and the tracker lists are kept as JSON text.
     */
    public static class Converters {
        @TypeConverter
        public static String toJson(HashMap<String, Object> value) {
            // toJson is overloaded three times, and Room tells the overloads apart by parameter
            // type.
            return new Gson().toJson(value);
        }

        @TypeConverter
        public static HashMap<String, Object> toFields(String value) {
            // The TypeToken keeps the generic type so Gson builds a HashMap. Numbers held as
            // Object come back as Double, so a stored 5 reads as 5.0.
            return new Gson().fromJson(value, new TypeToken<HashMap<String, Object>>() {}.getType());
        }

        @TypeConverter
        public static String toJson(Set<String> value) {
            return new Gson().toJson(value);
        }

        @TypeConverter
        public static Set<String> toSet(String value) {
            // The TypeToken carries the element type String into Gson, which a plain Set.class
            // could not.
            return new Gson().fromJson(value, new TypeToken<Set<String>>() {}.getType());
        }

        @TypeConverter
        public static String toJson(ArrayList<String> value) {
            return new Gson().toJson(value);
        }

        @TypeConverter
        public static ArrayList<String> toList(String value) {
            return new Gson().fromJson(value, new TypeToken<ArrayList<String>>() {}.getType());
        }
    }
}
