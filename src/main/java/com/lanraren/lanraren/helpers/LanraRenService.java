/*
 * Sends form-encoded POST requests to an API whose URL is built from a string resource and a
 * per-call type code, parses each JSON reply with Gson into a LinkedTreeMap, and passes the result
 * to a callback on OkHttp's worker thread. The public methods differ mainly in the type code they
 * send. Most wrap the caller's callback so that a successful reply first copies credentials,
 * token, account id and lists into the UserPrefs singleton and saves it. init must run once with a
 * Context before getInstance returns a usable service. postNewWishItem joins these parts: it
 * merges token data with CurrentItem fields, posts them and reports the outcome through the
 * activity.
 */
package com.lanraren.lanraren.helpers;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.internal.LinkedTreeMap;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.pages.BaseActionBarActivity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * API helper class
 */
public class LanraRenService {

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    private Context context;
    private String urlPrefix;

    /**
     * Created only by init, so getInstance returns null until init has run; later init calls keep
     * the first instance and its Context.
     */
    private static LanraRenService serviceInstance = null;
    public static LanraRenService getInstance() {
        return serviceInstance;
    }
    public static void init(Context context) {
        if (serviceInstance == null) {
            serviceInstance = new LanraRenService(context);
        }
    }

    public LanraRenServiceCallback delegate;

    // allowed characters which will not be escaped; '&', '+' and '=' are, as the form body needs
    private static final String ALLOWED_URI_CHARS = ":/?#[]@!$\u2019()*,;";

    /// private constructor
    private LanraRenService(Context context) {
        this.context = context;
        // The prefix is used as a String.format pattern whose placeholder receives the request
        // type code.
        this.urlPrefix = context.getString(R.string.api_url_prefix);
    }

    /**
     * All parameters become one JSON object, URL-encoded and sent as the single form field "data";
     * for example {"url":"a b"} is sent as data=%7B%22url%22:%22a%20b%22%7D, since ':' is in the
     * allowed set and is kept.
     */
    void doRequest(String typeCode, Map<String, String> parameters, final LanraRenServiceCallback callback)
    {
        // add encoding to symbols
        String data = "data=" + Uri.encode(gson.toJson(parameters), ALLOWED_URI_CHARS);
        String url = String.format(urlPrefix, typeCode);

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (callback != null) {
                    // A network failure reports success false, no result, and the exception's
                    // message.
                    callback.serviceCallBack(false, null, e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                LinkedTreeMap result = null;
                String error = null;
                try {
                    // The HTTP status is not checked, so any reply with a JSON body counts as
                    // success; a body that is not JSON leaves result null with the parse message,
                    // and an empty body gives success false with a null error.
                    result = gson.fromJson(response.body().charStream(), LinkedTreeMap.class);
                } catch (JsonParseException e) {
                    error = e.getLocalizedMessage();
                } finally {
                    // Closing in finally releases the body whether parsing succeeded or threw.
                    response.body().close();
                }
                if (callback != null) {
                    callback.serviceCallBack(result != null, result, error);
                }
            }
        });
    }

    /// public service methods
    public void checkAccountWith(Map<String, String> authParams, final LanraRenServiceCallback callback) {

        final Map<String, String> authParams_ = authParams;
        // UserPrefs is updated before the caller's callback runs, so the caller already sees the
        // saved account data; the caller's callback must be non-null because it is invoked without
        // a check.
        doRequest("1102", authParams,new LanraRenServiceCallback() {
            @Override
            public void serviceCallBack(boolean success, LinkedTreeMap resultDict, String errorStr) {
                processResultForAuth(success, authParams_, resultDict);
                callback.serviceCallBack(success, resultDict, errorStr);
            }
        });
    }

    public void postItemToWishList(Map<String, String> itemParams, final LanraRenServiceCallback callback) {

        final Map<String, String> itemParams_ = itemParams;
        // Same flow with type code "1101"; credentials are stored only if this map contains
        // firstname, lastname and password.
        doRequest("1101", itemParams,new LanraRenServiceCallback() {
            @Override
            public void serviceCallBack(boolean success, LinkedTreeMap resultDict, String errorStr) {
                processResultForAuth(success, itemParams_, resultDict);
                callback.serviceCallBack(success, resultDict, errorStr);
            }
        });
    }

    public void createWishList(Map<String, String> listParams, final LanraRenServiceCallback callback) {

        final Map<String, String> listParams_ = listParams;
        // Same flow with type code "1103".
        doRequest("1103", listParams,new LanraRenServiceCallback() {
            @Override
            public void serviceCallBack(boolean success, LinkedTreeMap resultDict, String errorStr) {
                processResultForAuth(success, listParams_, resultDict);
                callback.serviceCallBack(success, resultDict, errorStr);
            }
        });
    }

    public void signupNewUser(Map<String, String> params, final LanraRenServiceCallback callback) {

        final Map<String, String> params_ = params;
        // Same flow with type code "1001a".
        doRequest("1001a", params,new LanraRenServiceCallback() {
            @Override
            public void serviceCallBack(boolean success, LinkedTreeMap resultDict, String errorStr) {
                processResultForAuth(success, params_, resultDict);
                callback.serviceCallBack(success, resultDict, errorStr);
            }
        });
    }

    public void checkItemUrl(String srcStr, final LanraRenServiceCallback callback) {

        Map<String, String> params = new HashMap<>();
        // The map is created as a HashMap, so this cast holds; token, account id and last list id
        // are added first, then the URL to check.
        UserPrefs.getInstance().populateTokenAuthToMap((HashMap<String, String>) params);
        params.put("url", srcStr);

        doRequest("1100", params,new LanraRenServiceCallback() {
            @Override
            public void serviceCallBack(boolean success, LinkedTreeMap resultDict, String errorStr) {
                // Runs on success and failure alike: lastListName becomes the reply's "listtitle",
                // or empty when there is no reply or no such key, and is saved before the caller
                // is told.
                UserPrefs.getInstance().lastListName = resultDict != null && resultDict.containsKey("listtitle") ? resultDict.get("listtitle").toString() : "";
                UserPrefs.getInstance().save();
                callback.serviceCallBack(success, resultDict, errorStr);
            }
        });
    }

    /// private helper methods
    private void processResultForAuth(boolean success, Map<String, String> params, LinkedTreeMap resultDict) {
        // Only a parsed reply whose "status" prints as "1" changes anything, so the status must
        // arrive as the string "1".
        if (success) {
            String statusStr = resultDict.get("status").toString();
            if (statusStr != null && statusStr.equals("1")) {
                // save auth data
                if (params != null &&
                        params.containsKey("firstname") && params.containsKey("lastname") && params.containsKey("password")) {
                    UserPrefs.getInstance().firstname = params.get("firstname");
                    UserPrefs.getInstance().lastname = params.get("lastname");
                    UserPrefs.getInstance().password = params.get("password");
                }

                // save result data
                if (resultDict.containsKey("token") && resultDict.containsKey("accountid")) {
                    UserPrefs.getInstance().lastToken = resultDict.get("token").toString();
                    UserPrefs.getInstance().lastAccountId = resultDict.get("accountid").toString();
                }

                if (resultDict.containsKey("lists")) {
                    // Each entry in "lists" is itself a list of id then name, and the first entry
                    // becomes the default; for example [["7","Birthday"],["9","Home"]] sets
                    // lastListId "7" and lastListName "Birthday".
                    ArrayList listsArr = (ArrayList) resultDict.get("lists");
                    if (listsArr.size() > 0) {
                        ArrayList list0Arr = (ArrayList) listsArr.get(0);
                        UserPrefs.getInstance().lastListId = list0Arr.get(0).toString();
                        UserPrefs.getInstance().lastListName = list0Arr.get(1).toString();
                    }

                    // The whole array replaces userLists even when it is empty, in which case the
                    // last list id and name keep their old values.
                    UserPrefs.getInstance().userLists = (ArrayList) resultDict.get("lists");
                }

                // save settings
                UserPrefs.getInstance().save();
            }
        }
    }

    /**
     * Shows the activity's busy indicator, posts CurrentItem to the chosen list, and on status "1"
     * saves the returned list title, shows a success message and closes the app; every other
     * outcome shows the same unable-to-post error.
     */
    public void postNewWishItem(final BaseActionBarActivity context, final String listId, final String listName) {

        context.showActivityIndicator(true);
        final Map<String, String> createParams = new HashMap<>();
        UserPrefs.getInstance().populateTokenAuthToMap((HashMap<String, String>) createParams);
        CurrentItem.getInstance().populateRequestParametersToMap((HashMap<String, String>) createParams);
        // Put after populateTokenAuthToMap so the chosen list id replaces the stored lastListId in
        // the request.
        createParams.put("listid", listId);

        postItemToWishList(createParams, new LanraRenServiceCallback() {
            @Override
            public void serviceCallBack(boolean success, LinkedTreeMap resultDict, String errorStr) {
                // The indicator is hidden for every outcome before the result is examined.
                context.showActivityIndicator(false);
                if (success) {
                    String statusStr = resultDict.get("status").toString();
                    if (statusStr != null && statusStr.equals("1")) {

                        // save list name from the response
                        UserPrefs.getInstance().lastListName = resultDict.get("listtitle").toString();
                        UserPrefs.getInstance().save();

                        // The message takes the item title from the reply and the listName
                        // argument, not the "listtitle" just saved.
                        context.showSuccess(String.format(context.getString(R.string.post_success_alert_message),
                                resultDict.get("itemtitle").toString(),
                                listName));

                        context.closeApp();
                    } else {
                        context.showError(context.getString(R.string.api_result_unable_to_post));

                    }
                } else {
                    context.showError(context.getString(R.string.api_result_unable_to_post));

                }
            }
        });
    }
}
