/*
 * Stores the user's custom tile sources as a JSON list in SharedPreferences. load parses the list
 * with Gson, drops null entries and normalizes each tile in place. If anything changed, load
 * rewrites the cleaned list and keeps the first raw JSON under a backup key. save writes a list as
 * given, storing an empty list for null.
 */
package com.app.rtt.maps.usertiles;

import android.content.SharedPreferences;

import com.app.rtt.deivcefragments.Tile;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UserTileStorage {
  private static final String TAG = "UserTileStorage";
  private static final String USER_TILES_KEY = "user_tiles";
  private static final String LEGACY_BACKUP_KEY = "user_tiles_backup_legacy";
  /**
   * Matches tokens such as "{x}" or "{ Y }", with the letter in group 1.
   */
  private static final Pattern XYZ_TOKEN_PATTERN = Pattern.compile("\\{\\s*([xyz])\\s*}", Pattern.CASE_INSENSITIVE);

  private UserTileStorage() {
  }

  public static ArrayList<Tile> load(SharedPreferences preferences) {
    ArrayList<Tile> result = new ArrayList<>();
    if (preferences == null) {
      return result;
    }
    // A missing or blank value yields an empty list without touching storage.
    String json = preferences.getString(USER_TILES_KEY, "");
    if (json == null || json.trim().isEmpty()) {
      return result;
    }
    try {
      Gson gson = new Gson();
      Type listType = new TypeToken<ArrayList<Tile>>() {
      }.getType();
      ArrayList<Tile> parsed = gson.fromJson(json, listType);
      if (parsed == null) {
        return result;
      }

      boolean hasChanges = false;
      for (Tile tile : parsed) {
        if (tile == null) {
          hasChanges = true;
          continue;
        }
        hasChanges |= normalize(tile);
        result.add(tile);
      }

      if (hasChanges) {
        SharedPreferences.Editor editor = preferences.edit();
        // The backup is written only once, so later migrations never overwrite the earliest stored
        // JSON.
        if (!preferences.contains(LEGACY_BACKUP_KEY)) {
          editor.putString(LEGACY_BACKUP_KEY, json);
        }
        editor.putString(USER_TILES_KEY, new Gson().toJson(result));
        editor.apply();
        Logger.i(TAG, "Legacy user tiles migrated", true);
      }
    } catch (JsonParseException | ClassCastException e) {
      Logger.e(TAG, "Cannot read user tiles", e, true);
    }
    return result;
  }

  public static void save(SharedPreferences preferences, ArrayList<Tile> tiles) {
    if (preferences == null) {
      return;
    }
    if (tiles == null) {
      tiles = new ArrayList<>();
    }
    preferences.edit().putString(USER_TILES_KEY, new Gson().toJson(tiles)).apply();
  }

  /**
   * Returns true if any field was filled in or rewritten. A null file type or order always counts
   * as a change, since equals on null is false.
   */
  private static boolean normalize(Tile tile) {
    boolean hasChanges = false;
    if (tile.getServers() == null) {
      tile.setServers(new ArrayList<>());
      hasChanges = true;
    }

    String fileType = normalizeFileType(tile.getFileType());
    if (!fileType.equals(tile.getFileType())) {
      tile.setFileType(fileType);
      hasChanges = true;
    }

    String xyzOrder = normalizeXyzOrder(tile.getXyzOrder());
    if (!xyzOrder.equals(tile.getXyzOrder())) {
      tile.setXyzOrder(xyzOrder);
      hasChanges = true;
    }

    if (tile.getAdditionalParams() == null) {
      tile.setAdditionalParams("");
      hasChanges = true;
    }

    if (tile.getType() == null) {
      tile.setType(Tile.ItemType.ITEM);
      hasChanges = true;
    }
    return hasChanges;
  }

  private static String normalizeFileType(String fileType) {
    if (fileType == null) {
      return "png";
    }
    // ".JPG " becomes "jpg". Anything outside the four known types, such as "jpeg", becomes "png".
    String trimmed = fileType.trim().toLowerCase(Locale.ROOT);
    if (trimmed.startsWith(".")) {
      trimmed = trimmed.substring(1);
    }
    switch (trimmed) {
      case "png":
      case "jpg":
      case "webp":
      case "pbf":
        return trimmed;
      default:
        return "png";
    }
  }

  /**
   * Rewrites the order into canonical "[{ a }, { b }, { c }]" form, keeping the token order, so
   * "{y}/{X}/{z}" becomes "[{ y }, { x }, { z }]". An already-canonical value comes back unchanged
   * and is not flagged.
   */
  private static String normalizeXyzOrder(String xyzOrder) {
    if (xyzOrder == null) {
      return "[{ z }, { x }, { y }]";
    }

    Matcher matcher = XYZ_TOKEN_PATTERN.matcher(xyzOrder);
    ArrayList<String> tokens = new ArrayList<>();
    Set<String> uniqueTokens = new HashSet<>();
    while (matcher.find()) {
      String token = matcher.group(1).toLowerCase(Locale.ROOT);
      tokens.add(token);
      uniqueTokens.add(token);
    }

    // The order needs exactly three tokens with one each of x, y and z. Otherwise, for example
    // "{x}{x}{y}" or four tokens, it falls back to z, x, y.
    if (tokens.size() != 3 || uniqueTokens.size() != 3
        || !uniqueTokens.contains("x") || !uniqueTokens.contains("y") || !uniqueTokens.contains("z")) {
      return "[{ z }, { x }, { y }]";
    }
    return "[{ " + tokens.get(0) + " }, { " + tokens.get(1) + " }, { " + tokens.get(2) + " }]";
  }
}
