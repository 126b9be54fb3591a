package com.lanraren.lanraren.helpers;

import com.google.gson.internal.LinkedTreeMap;

/**
 * API callback interface
 */
public interface LanraRenServiceCallback {

    /**
     * calls when request completed
     */
    void serviceCallBack(boolean success, LinkedTreeMap resultDict, String errorStr);
}
