/*
 * A plain data holder for the organisation's details. Gson fills it from the "company" object of
 * the load answer, and the Java field names differ from the server keys given by each
 * SerializedName. FinanceViewModel.saveCompanyInfo turns the whole object back into a JSON tree
 * and sends each entry as a form field. Adding or renaming a field here therefore changes the save
 * call's parameters. Each field is a String that starts empty, except the send status, which
 * starts at "0".
 */
package com.app.rtt.finances;

import com.google.gson.annotations.SerializedName;

/**
 * The customer organisation's details that invoices and acts are made out to. The server keys
 * are the form fields of the company load and save calls. sendOriginal is the index of the way
 * originals are sent (0 by post, 1 by electronic document flow); sendOriginalStatus is "1" once
 * the electronic flow was set up and "0" before.
 */
public class Company {
    /**
     * Only the SerializedName value reaches the server, so the Java name can be renamed freely,
     * but changing the annotation changes both the key read on load and the form field sent on
     * save.
     */
    @SerializedName("name")
    private String companyName = "";
    @SerializedName("director")
    private String directorName = "";
    @SerializedName("post")
    private String jobTitle = "";
    @SerializedName("inn")
    private String inn = "";
    @SerializedName("kpp")
    private String kpp = "";
    @SerializedName("ogrn")
    private String ogrn = "";
    @SerializedName("okpo")
    private String okpo = "";
    @SerializedName("phone")
    private String phone = "";
    @SerializedName("email")
    private String email = "";
    @SerializedName("zip")
    private String zip = "";
    @SerializedName("region")
    private String region = "";
    @SerializedName("city")
    private String city = "";
    @SerializedName("street")
    private String street = "";
    @SerializedName("house")
    private String house = "";
    @SerializedName("office")
    private String office = "";
    @SerializedName("bank")
    private String bank = "";
    /**
     * The "rs" and "ks" keys are stored under readable Java names; the other bank and registration
     * fields keep their server key as the field name.
     */
    @SerializedName("rs")
    private String bankAccount = "";
    @SerializedName("ks")
    private String corrAccount = "";
    @SerializedName("bik")
    private String bik = "";
    /**
     * Kept as a string index, such as "0" or "1", and sent back as the same string.
     */
    @SerializedName("send")
    private String sendOriginal = "";
    /**
     * It has no setter, so only a loaded answer changes it. It is still sent back on save, because
     * the save call serializes every field. A Company built locally reads "0", the state before
     * electronic flow is set up.
     */
    @SerializedName("send_status")
    private String sendOriginalStatus = "0";

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Like every setter here, it stores the value as given, without trimming or checking; an empty
     * string is sent as an empty form field.
     */
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDirectorName() {
        return directorName;
    }

    public void setDirectorName(String directorName) {
        this.directorName = directorName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public String getOgrn() {
        return ogrn;
    }

    public void setOgrn(String ogrn) {
        this.ogrn = ogrn;
    }

    public String getOkpo() {
        return okpo;
    }

    public void setOkpo(String okpo) {
        this.okpo = okpo;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getCorrAccount() {
        return corrAccount;
    }

    public void setCorrAccount(String corrAccount) {
        this.corrAccount = corrAccount;
    }

    public String getBik() {
        return bik;
    }

    public void setBik(String bik) {
        this.bik = bik;
    }

    public String getSendOriginal() {
        return sendOriginal;
    }

    /**
     * The caller passes the index as text, such as String.valueOf(1) for electronic flow; nothing
     * checks the range.
     */
    public void setSendOriginal(String sendOriginal) {
        this.sendOriginal = sendOriginal;
    }

    /**
     * This is the one field with only a getter.
     */
    public String getSendOriginalStatus() {
        return sendOriginalStatus;
    }
}
