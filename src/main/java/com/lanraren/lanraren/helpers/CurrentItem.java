/*
 * Holds a single shared item (URL, title, description, price, image URL, category and a favourite
 * flag) and copies it into a request parameter map, turning null strings into empty ones.
 */
package com.lanraren.lanraren.helpers;

import java.util.HashMap;

/**
 * WishItem model singleton class
 */
public class CurrentItem {

    private static CurrentItem ourInstance = new CurrentItem();

    public String url = "";
    public String title = "";
    public String description = "";
    public String price = "";
    public String imageUrl = "";
    public String category = "";
    public boolean favourite = false;

    private CurrentItem() {
    }

    public static CurrentItem getInstance() {
        return ourInstance;
    }

    public void populateRequestParametersToMap(HashMap<String, String> data) {
        data.put("title", formatString(title));
        data.put("price", formatString(price));
        data.put("description", formatString(description));
        data.put("url", formatString(url));
        data.put("image", formatString(imageUrl));
        data.put("category", formatString(category));
        // The favourite flag goes out under the key "heart" as "1" when set and "0" otherwise, and
        // every map also gets source "app".
        data.put("heart", favourite ? "1" : "0");
        data.put("source", "app");
    }

    private String formatString(String str) {
        return str == null ? "" : str;
    }
}
