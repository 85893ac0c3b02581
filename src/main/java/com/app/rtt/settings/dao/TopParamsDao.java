package com.app.rtt.settings.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Rows of the top sheet, always in their saved order.
 */
@Dao
public interface TopParamsDao {
    @Query("SELECT * FROM top_params ORDER BY position")
    List<TopSheetParam> getSheetParams();

    /**
     * Only the cards switched on in SetTopParamsActivity; the map shows these.
     */
    @Query("SELECT * FROM top_params WHERE enabled = 1 ORDER BY position")
    List<TopSheetParam> getEnabledSheetParams();

    @Query("SELECT COUNT(*) FROM top_params")
    int getParamsCount();

    @Insert
    List<Long> insert(List<TopSheetParam> params);

    @Update
    void update(TopSheetParam param);

    @Query("DELETE FROM top_params")
    void deleteAll();
}
