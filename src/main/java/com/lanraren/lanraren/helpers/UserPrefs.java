/*
 * Keeps the user's name, password, token, account id, chosen list and list data in one lazily
 * created shared instance, stored as a single Gson JSON string under key "settings" in the private
 * "PREFS" preferences. getInstance loads saved data on first use; callers change the public
 * fields, then call save to persist them. The populate methods copy credentials or token fields
 * into request maps.
 */
package com.lanraren.lanraren.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lanraren.lanraren.LanraRenApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UserPrefs model singleton class
 */
public class UserPrefs {

    // user preferences
    public String firstname = "";
    public String lastname = "";
    public String password = "";
    public String lastToken = "";
    public String lastAccountId = "";
    public String lastListId = "";
    public String lastListName = "";
    public String lastCheckItemImageUrl = "";
    public ArrayList<ArrayList<String>> userLists;

    // singleton
    private static UserPrefs sharedInstance;
    /**
     * Synchronized so only one instance is made; the first call reads storage, so the app context
     * must already be available.
     */
    public static synchronized UserPrefs getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new UserPrefs(true);
        }
        return sharedInstance;
    }

    // package-private constructors
    UserPrefs() {
    }

    /**
     * Passing false gives default values without reading storage.
     */
    UserPrefs(boolean loadData) {
        if (loadData) {
            load();
        }
    }

    // class methods
    public void populateAuthParamsToMap(HashMap<String, String> data) {
        data.put("firstname", firstname);
        data.put("lastname", lastname);
        data.put("password", password);
    }

    public void populateTokenAuthToMap(HashMap<String, String> data) {
        data.put("token", lastToken);
        data.put("accountid", lastAccountId);
        data.put("listid", lastListId);
    }

    public void save() {
        // Gson writes every instance field, userLists included, so each save stores the full
        // state; commit writes synchronously on the calling thread.
        String str = new Gson().toJson(this);
        SharedPreferences prefs = LanraRenApp.getContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("settings", str);
        editor.commit();
    }

    public void load() {
        SharedPreferences prefs = LanraRenApp.getContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        String str = prefs.getString("settings", null);
        // A missing or empty stored string leaves the current values untouched.
        if (str != null && str.length() > 0) {

            UserPrefs data = new Gson().fromJson(str, UserPrefs.class);

            firstname = data.firstname;
            lastname = data.lastname;
            password = data.password;
            lastToken = data.lastToken;
            lastAccountId = data.lastAccountId;
            lastListId = data.lastListId;
            lastListName = data.lastListName;
            lastCheckItemImageUrl = data.lastCheckItemImageUrl;
            userLists = data.userLists;
        }
    }

    public boolean isAuthorized() {
        // All four strings must be non-empty; the account id and list are not checked.
        return firstname.length() > 0
                && lastname.length() > 0
                && password.length() > 0
                && lastToken.length() > 0;
    }
}
