package com.app.rtt.finances;

import com.google.gson.annotations.SerializedName;

/**
 * One charge of the account in a month (a tracker's tariff for a day, a paid service), as the
 * finance script lists it.
 */
public class Payment {
    @SerializedName("date")
    private String date = "";
    @SerializedName("name")
    private String name = "";
    @SerializedName("sum")
    private float sum;
    @SerializedName("vlt")
    private String currency = "";

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public float getSum() {
        return sum;
    }

    public String getCurrency() {
        return currency;
    }
}
