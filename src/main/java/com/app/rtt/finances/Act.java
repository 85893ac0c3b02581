package com.app.rtt.finances;

import com.google.gson.annotations.SerializedName;

/**
 * An accounting act of a month. Its page on the billing site is addressed by the number; the
 * prefix and number together make the title.
 */
public class Act {
    @SerializedName("prefix")
    private String prefix = "";
    @SerializedName("number")
    private String number = "";
    @SerializedName("date")
    private String date = "";
    @SerializedName("sum")
    private float sum;
    @SerializedName("vlt")
    private String currency = "";

    public String getPrefix() {
        return prefix;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    public float getSum() {
        return sum;
    }

    public String getCurrency() {
        return currency;
    }
}
