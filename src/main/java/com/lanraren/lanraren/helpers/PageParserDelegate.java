package com.lanraren.lanraren.helpers;

/**
 * Page parser results callback
 */
public interface PageParserDelegate {

    /**
     * calls when parser complete
     */
    void onDidParsePage();

}
