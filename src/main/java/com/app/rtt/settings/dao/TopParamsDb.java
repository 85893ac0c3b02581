package com.app.rtt.settings.dao;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Room database "tparams" (built in App_Application) holding the cards of the map's top sheet.
 */
@Database(entities = {TopSheetParam.class}, version = 1, exportSchema = false)
public abstract class TopParamsDb extends RoomDatabase {
    public abstract TopParamsDao topParamsDao();
}
