package com.app.rtt.deivcefragments;

import java.util.Objects;

/**
 * One SMS command of a collection: a title and the text that is sent to the tracker's phone.
 */
public class SmsSet {

    private String name;
    private String command;

    public SmsSet(String name, String command) {
        this.name = name;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SmsSet))
            return false;
        SmsSet set = (SmsSet) o;
        return Objects.equals(name, set.name) && Objects.equals(command, set.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, command);
    }
}
