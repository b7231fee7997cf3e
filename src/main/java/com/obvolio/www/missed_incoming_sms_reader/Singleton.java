/*
 * Keeps one process-wide holder of session values, created on the first getInstance call. Its
 * fields live only in memory, so they are gone when the process ends and must be set again by the
 * code that signs in.
 */
package com.obvolio.www.missed_incoming_sms_reader;

import android.accounts.Account;

/**
 * Holds what the signed-in session shares between screens: the Google account, the device IMEI,
 * the user's spreadsheet key and the Docs add-on session state.
 */
public class Singleton {

    /**
     * Static, so the single instance lasts as long as the class stays loaded.
     */
    private static Singleton instance;
    /**
     * All four fields start null and stay null until their setter runs; the getters return them
     * unchecked.
     */
    private Account account;
    private String imeiNumber;
    private String spreadsheetkey;
    private String sessionState;

    private Singleton() {
    }

    /**
     * synchronized so two threads calling at once cannot both see null and each build an instance;
     * every later call returns the same object.
     */
    public static synchronized Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getIMEInumber() {
        return imeiNumber;
    }

    public void setIMEINumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public String getSpreadsheetkey() {
        return spreadsheetkey;
    }

    public void setSpreadsheetkey(String spreadsheetkey) {
        this.spreadsheetkey = spreadsheetkey;
    }

    public void setSessionState(String sessionState) {
        this.sessionState = sessionState;
    }
}
