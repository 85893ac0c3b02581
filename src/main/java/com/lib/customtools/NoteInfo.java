package com.lib.customtools;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lib.api.ApiNote;
import com.lib.logger.Logger;

/**
 * The note (a message for the user) that an account-info answer may carry, read through
 * com.lib.api.ApiNote. Missing numbers read as 0, missing texts as "".
 */
public class NoteInfo {

    private ApiNote note;

    /** Takes the answer's "note" object; false when the answer has none. */
    public boolean loadNote(String answer) {
        note = null;
        try {
            JsonElement element = JsonParser.parseString(answer).getAsJsonObject().get("note");
            if (element != null && element.isJsonObject()) note = new ApiNote(element.getAsJsonObject());
        } catch (RuntimeException e) {
            Logger.e("NoteInfo", "No note in the answer", e, false);
        }
        return note != null;
    }

    public int getId() { return number(note.getId()); }

    public int getType() { return number(note.getType()); }

    public int getPeriod() { return number(note.getPeriod()); }

    public int getRepeat() { return number(note.getRepeat()); }

    public String getApp() { return text(note.getApp()); }

    public String getText() { return text(note.getText()); }

    private static int number(Integer value) { return value == null ? 0 : value; }

    private static String text(String value) { return value == null ? "" : value; }
}
