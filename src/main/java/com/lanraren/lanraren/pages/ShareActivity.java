/*
 * Turns content shared from another app through ACTION_SEND into an item form with title,
 * description, price, image, category and favourite flag. A web URL is pulled from the shared text
 * or extras and given to processUrl. processUrl rejects it when it cannot be parsed, when the
 * device is offline or when the host is one of two listed domains; otherwise it asks
 * LanraRenService.checkItemUrl about it. The check result refills the category spinner and then
 * either fills the form straight away (status 1) or hands the URL to a PageParser; both paths end
 * in onDidParsePage. The pageParser field is shared state whose images list drives the image
 * button and the picker. Submitting validates the form, and populateItem copies it into the
 * CurrentItem singleton before the item is posted to the remembered list or the login page opens.
 */
package com.lanraren.lanraren.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.config;
import com.lanraren.lanraren.gui.ImagePickerActivity_;
import com.lanraren.lanraren.helpers.CurrentItem;
import com.lanraren.lanraren.helpers.LanraRenService;
import com.lanraren.lanraren.helpers.LanraRenServiceCallback;
import com.lanraren.lanraren.helpers.PageParser;
import com.lanraren.lanraren.helpers.PageParserDelegate;
import com.lanraren.lanraren.helpers.UserPrefs;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@EActivity
public class ShareActivity extends FormActionBarActivity implements PageParserDelegate, Spinner.OnItemSelectedListener {

    /**
     * Assigned only in updateFormWithCheckedItem and processPageWithUrl; every image method reads
     * its images list, and failed image loads remove entries from the head of that list.
     */
    private PageParser pageParser;
    /**
     * Categories from the service check plus any the user types. The spinner shows them between a
     * fixed first "no category" item and a fixed last "new category" item, so spinner position p
     * is categoriesList[p - 1].
     */
    private List<String> categoriesList = new ArrayList<>();

    @ViewById RelativeLayout pageImagesButton;
    @ViewById Spinner categorySpinner;
    @ViewById CheckBox favouriteGiftCheckbox;

    @ViewById Button pageContinueButton;
    @ViewById Button pageAddGiftToButton;
    @ViewById EditText pageDescriptionField;
    @ViewById EditText pagePriceField;

    /**
     * Saripaar rule enforced when validate is called: the title must have at least two characters
     * after trimming.
     */
    @Length(min=2, messageResId= R.string.validator_min_2_chars, trim = true)
    @ViewById EditText pageTitleField;

    /**
     * Made visible only by updateFormWithCheckedItem, when the service already knew the item.
     */
    @ViewById TextView syncLabel;

    @AfterViews
    public void updateViews() {
        // Setting the height to densityDpi pixels makes the button about one inch tall on any
        // screen, e.g. 480 px on a 480 dpi device.
        ViewGroup.LayoutParams params = pageImagesButton.getLayoutParams();
        params.height = getResources().getDisplayMetrics().densityDpi;
        pageImagesButton.setLayoutParams(params);

        // categoriesList is still empty here, so the spinner holds only its two fixed items. The
        // initial selection at position 0 is therefore not the last position and opens no dialog.
        refreshCategories();

        categorySpinner.setOnItemSelectedListener(this);
    }


    public void onAddGiftButton(View view) {
        // The button id is passed through validate so onFormValid can tell which action to run.
        validate(R.id.pageAddGiftToButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        // Must run before any LanraRenService.getInstance() call made later in processUrl or
        // onFormValid.
        LanraRenService.init(getApplicationContext());

        // Stays hidden until onDidParsePage finds a remembered list name.
        pageAddGiftToButton.setVisibility(View.GONE);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // An intent carrying EXIT=true only finishes the activity, before any share handling.
        boolean needExit = intent.getBooleanExtra("EXIT", false);
        if(needExit) {
            finish();
            return;
        }

        // Only ACTION_SEND with a MIME type is handled; any other launch leaves the form empty.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // handle plain text
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

                if(isUrl(sharedText)) {
                    processUrl(sharedText);


                } else {

                    String url = searchMatchingUrl(intent, sharedText);
                    if (url == null) {
                        url = searchForUrl(intent);
                    }
                    if (url == null) {
                        url = extractUrlFromText(sharedText);
                    }
                    if (url == null) {
                        // Raw text that is not a URI makes processUrl show an error and close.
                        url = sharedText;
                    }

                    processUrl(url);
                }

                // handle image
            } else if (type.startsWith("image/")) {

                // A shared image is usable only if one of the extras holds a URL.
                String url = searchForUrl(intent);
                if(url != null) {
                    processUrl(url);

                } else {

                    showError(getString(R.string.not_a_document_error));
                    closeApp();
                }

            } else {
                showError(getString(R.string.not_a_document_error));
                closeApp();
            }

        }
    }

    /**
     * The whole string must match Patterns.WEB_URL, so text around a link fails. Scheme-less
     * matches such as "example.com" pass here but give a null host in processUrl.
     */
    public boolean isUrl(String sharedText) {
        Pattern pattern = Patterns.WEB_URL;
        Matcher matcher = pattern.matcher(sharedText);
        return (matcher.matches());
    }

    private String extractUrlFromText(String sharedText) {

        if(TextUtils.isEmpty(sharedText)) {
            return null;
        }

        // Words are split on runs of whitespace and must each match WEB_URL completely; the first
        // matching word wins.
        String[] tab = sharedText.split("\\s+");

        for(String word : tab) {
            Pattern pattern = Patterns.WEB_URL;
            Matcher matcher = pattern.matcher(word);
            if (matcher.matches()) {
                return word;
            }
        }

        return null;
    }

    /**
     * Extras are scanned in keySet order and the first URL value that also appears inside the
     * shared text is returned, which ties the extra to what was actually shared.
     */
    public String searchMatchingUrl(Intent intent, String sharedText) {

        Bundle extras = intent.getExtras();

        if (extras != null) {
            for (String key : extras.keySet()) {

                if (extras.get(key) instanceof String) {
                    String v = (String) extras.get(key);
                    Pattern pattern = Patterns.WEB_URL;
                    Matcher matcher = pattern.matcher(v);

                    if(matcher.matches()) {
                        if (sharedText.contains(v)) {
                            return v;
                        }
                    }
                }

            }
        }

        return null;
    }

        /**
         * Same scan as searchMatchingUrl without the containment test: the first string extra
         * matching WEB_URL is returned, or null.
         */
        public String searchForUrl(Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null) {
            for (String key : extras.keySet()) {

                if (extras.get(key) instanceof String) {
                    String v = (String) extras.get(key);

                    Pattern pattern = Patterns.WEB_URL;
                    Matcher matcher = pattern.matcher(v);

                    if(matcher.matches()) {
                        return v;
                    }
                }

            }
        }

        return null;
    }

    public void openImagePicker (View view) {
        // Nothing to pick from when no image was found.
        if (pageParser.images.size() == 0) {
            return;
        }

        Intent intent = new Intent(this, ImagePickerActivity_.class);
        Bundle args = new Bundle();
        // The picker receives the list under "extra"/"images" with request code 1, and
        // onActivityResult reads the same keys back.
        args.putSerializable("images", (Serializable)pageParser.images);
        intent.putExtra("extra", args);
        startActivityForResult(intent, 1);
    }


    public void refreshCategories() {
        // Rebuilds the adapter as [no category, categoriesList..., new category]. With ["Books",
        // "Toys"] that is four items, and positions 1 and 2 map to the list.
        List<String> spinnerArray =  new ArrayList<>();
        spinnerArray.add(getResources().getString(R.string.item_page_no_category_item));
        if (categoriesList != null) {
            spinnerArray.addAll(categoriesList);
        }
        spinnerArray.add(getResources().getString(R.string.item_page_new_category_item));

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, R.layout.spinner_view, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_view);
        categorySpinner.setAdapter(adapter);

    }

    // -----------------------------------------------------------------------------------------------
    // OnItemSelectedListener :
    // -----------------------------------------------------------------------------------------------

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The last position is the "new category" entry; choosing it opens a dialog asking for a
        // name.
        if (position == categorySpinner.getAdapter().getCount() - 1) {

            // New category item
            final EditText input = new EditText(this);

            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.item_page_new_category_alert_title))
                    .setView(input)
                    .setPositiveButton(getResources().getString(R.string.item_page_new_category_alert_ok_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        String text = input.getText().toString();
                        // The text is appended as typed, so empty or repeated names also become
                        // entries.
                        categoriesList.add(text);
                        refreshCategories();
                        // The new entry sits at list index size - 1, which is spinner position
                        // size. With two existing categories, adding one selects position 3, just
                        // before the "new category" item at 4.
                        categorySpinner.setSelection(categoriesList.size());

                        }
                    }).setNegativeButton(getResources().getString(R.string.item_page_new_category_alert_cancel_btn), new DialogInterface.OnClickListener() {
                        // Cancelling leaves the spinner on the "new category" item, which
                        // populateItem turns into an empty category.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onFormValid(int resource) {

        // resource is the id handed to validate: the add button posts to the list id and name
        // remembered in UserPrefs, and the continue button goes to the login page.
        switch (resource) {

            case R.id.pageAddGiftToButton:

                populateItem();
                String listId = UserPrefs.getInstance().lastListId;
                String listName = UserPrefs.getInstance().lastListName;
                LanraRenService.getInstance().postNewWishItem(this, listId, listName);
                break;

            case R.id.pageContinueButton:

                populateItem();
                LoginPageActivity_.intent(this).start();
                break;

            default:
                break;
        }
    }

    /**
     * Copies the form into the shared CurrentItem. Spinner position p maps to categoriesList[p -
     * 1]. Position 0, or the trailing "new category" item, gives an empty category.
     */
    private void populateItem() {

        //----------- Fill the item informations :

        CurrentItem.getInstance().url = pageParser.pageUrl;
        String title = pageTitleField.getText().toString();
        CurrentItem.getInstance().title = title;
        CurrentItem.getInstance().description = pageDescriptionField.getText().toString();
        CurrentItem.getInstance().price = pagePriceField.getText().toString();

        // Get image : selected or main one
        CurrentItem.getInstance().imageUrl  = pageParser.topImageUrl();

        //Get the selected category from spinner
        int catIndex = categorySpinner.getSelectedItemPosition();
        // If neither the "no category" item nor the "new category" item
        CurrentItem.getInstance().category  = (catIndex > 0)
                && (catIndex < categorySpinner.getAdapter().getCount() - 1)? categoriesList.get(catIndex - 1) : "";

        // Read from the checkbox at submit time.
        CurrentItem.getInstance().favourite = favouriteGiftCheckbox.isChecked();
    }

    public void onGiftToLogin(View view) {
        validate(R.id.pageContinueButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including cancel, keeps the current images.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (resultCode == RESULT_OK)  {

            Bundle bundle = data.getBundleExtra("extra");
            // The picker's returned list replaces the images, and its first entry is shown on the
            // button.
            pageParser.images = (ArrayList<String>) bundle.getSerializable("images");
            showTopImage(0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Page loading :
    // ---------------------------------------------------------------------------------------------
    public void processUrl(String url) {

        // The indicator is turned on before the checks, and each early exit below turns it off
        // before showing its error and closing.
        showActivityIndicator(true);

        String host;
        try {
            // The host is null for scheme-less URLs, which then skip the own-domain test below.
            host = new URI(url).getHost();
        } catch (URISyntaxException e) {

            showActivityIndicator(false);
            showError(getString(R.string.app_unknown_error));
            closeApp();
            return;
        }

        if (!config.isConnectedToInternet()) {

            showActivityIndicator(false);
            showError(getString(R.string.extension_no_inet_msg));
            closeApp();
            return;
        }

        // Sharing a page from one of our own domains is refused
        if (host != null && (host.contains("lanraren.com") || host.contains("mesenvies.fr"))) {

            showActivityIndicator(false);
            showError(getString(R.string.extension_own_domain_msg));
            closeApp();
            return;
        }

        /*
        Get item info and categories from the service.
        We give it the URL to check.
         */

        LanraRenService.getInstance().checkItemUrl(url, new LanraRenServiceCallback() {

            // Runs when the service answers; the URL captured from processUrl is used again to
            // fill the form or parse the page.
            @Override
            public void serviceCallBack(boolean resultOk, LinkedTreeMap checkResult, String errorMessage) {

                // Update the dropdown categories according to the check result
                // A failed request gives no result, which is read as an empty one
                if (checkResult == null) {
                    // An empty map makes every key below take its default: no categories, image
                    // "", status 0, so the page is parsed locally.
                    checkResult = new LinkedTreeMap();
                }
                updateCategoriesWithCheckResult(checkResult);
                // Remembered so setImagePickerIcon can tell config.validateBitmap whether the
                // bitmap it loads is the one the service supplied.
                String checkedItemImageUrl = checkResult.containsKey("image")? checkResult.get("image").toString() : "";
                UserPrefs.getInstance().lastCheckItemImageUrl = checkedItemImageUrl;

                // Status 1 : the service returned an item for this url
                int status = checkResult.containsKey("status")?
                        Integer.parseInt(checkResult.get("status").toString(), 10) : 0;
                // Any status other than 1, including a missing one, sends the URL to PageParser
                // instead.
                if (status == 1) {

                    // The service returned an item, populate the form with its infos
                    updateFormWithCheckedItem(checkResult, url);
                } else {

                    processPageWithUrl(url);
                }
            }
        });
    }

    public void updateCategoriesWithCheckResult(LinkedTreeMap checkResult) {

        // Always cleared first, so a check result without a list of categories leaves only the two
        // fixed spinner items.
        categoriesList.clear();
        if (checkResult.containsKey("categories") && checkResult.get("categories") instanceof ArrayList) {

            ArrayList<String> categoriesCheckItem = (ArrayList<String>) checkResult.get("categories");
            categoriesList.clear();
            categoriesList.addAll(categoriesCheckItem);
        }
        refreshCategories();
    }

    // The service already has this item

    public void updateFormWithCheckedItem(LinkedTreeMap checkResult, String url) {

        // Builds the parser from service data without running it (no delegate, no execute) and
        // then calls onDidParsePage directly. The service image becomes the only image.
        pageParser = new PageParser(url);
        pageParser.title = checkResult.get("title").toString();
        pageParser.description = checkResult.get("description").toString();

        pageParser.images = new ArrayList<>();
        pageParser.images.add(checkResult.get("image").toString());


        String price = checkResult.get("price").toString();
        try {
            // A comma decimal is read as a dot, e.g. "12,50" gives 12.5; a price that cannot be
            // parsed ends as 0.
            pageParser.price = Float.parseFloat(price.replace(",","."));
        } catch (Exception e) {
            try {
                pageParser.price = Float.parseFloat(price.replace(".",","));
            }
            catch (Exception e2) {
                pageParser.price = 0;
            }
        }

        syncLabel.setVisibility(View.VISIBLE);

        onDidParsePage();
    }

    private void processPageWithUrl(String url) {

        pageParser = new PageParser(url);
        // The delegate is set before execute so the parser can report back through onDidParsePage.
        pageParser.delegate = this;
        pageParser.execute();
    }

    @Override
    public void onDidParsePage() {

        showActivityIndicator(false);

        // Reached from both loading paths. A non-document closes the activity; any other parse
        // error shows a message and blanks the content, so the user fills the form by hand.
        if (pageParser.lastErrorMessage != null) {

            if (pageParser.notADocument) {

                showError(getString(R.string.app_unknown_error));
                closeApp();
                return;

            } else {

                showError(getString(R.string.app_unknown_error));

                // set default content for the item
                pageParser.title = "";
                pageParser.description = "";
                pageParser.price = 0f;
                pageParser.lastErrorMessage = null;
                pageParser.images = new ArrayList<>();
            }
        }

        String title = pageParser.title;

        // Workaround to help Amazon products :

        String imgUrl = getIntent().getStringExtra("imgUrl");
        if (title.toLowerCase().contains("amazon") && (imgUrl != null)) {

            // Force image in first rank
            pageParser.images.add(0, imgUrl);
            // Get title from text
            if (pageParser.description == null) {
                String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                pageParser.title = text.replace(pageParser.pageUrl, "").trim();
                pageParser.description = pageParser.title;
                title = pageParser.title;
            }
        }

        // Collapses runs of whitespace to one space, e.g. "Red\n  Lamp" becomes "Red Lamp".
        title = title.replaceAll("\\s+", " ");
        ((EditText)findViewById(R.id.pageTitle)).setText(title);
        ((EditText)findViewById(R.id.pageDescription)).setText(pageParser.description);

        // A price of 0 stands for unknown, so the field is left empty.
        if (pageParser.price != 0) {
            ((EditText)findViewById(R.id.pagePrice)).setText(Float.toString(pageParser.price));
        }

        showTopImage(0);
        // The picker arrow appears only when there is more than one image to choose from.
        findViewById(R.id.pickerArrowImage).setVisibility( (pageParser.images.size() > 1) ? View.VISIBLE : View.GONE);

        // Update add gift button text and visibility :

        if (UserPrefs.getInstance().lastListName != null && UserPrefs.getInstance().lastListName.length() > 0) {
            //Only if user saved a previous list
            pageAddGiftToButton.setVisibility(View.VISIBLE);
            // A remembered list name shows the add-to-list button labelled with that name and
            // relabels continue as choosing another list; otherwise only continue is offered.
            pageAddGiftToButton.setText(String.format(getString(R.string.item_page_add_to_list_format), UserPrefs.getInstance().lastListName));
            //The Continue button now is "Choose another list"
            pageContinueButton.setText(getString(R.string.item_page_add_to_other_list));
        } else {
            pageAddGiftToButton.setVisibility(View.GONE);
            pageContinueButton.setText(getString(R.string.item_page_continue));
        }
    }

    private void showTopImage(int index)  {

        // An index past the end shows the placeholder label instead of an image.
        if (pageParser.images.size() > index) {

            setImagePickerIcon(pageParser.images.get(index), index);

        } else {

            setImagePickerIcon(null, index);
        }
    }

    public void setImagePickerIcon(String url, int index) {

        View viewButton = findViewById(R.id.pageImagesButton);

        ImageView iconImageView = (ImageView) viewButton.findViewById(R.id.imagePickerImageView);
        ProgressBar activityIndicator = (ProgressBar) viewButton.findViewById(R.id.activityIndicator);
        TextView textLabel = (TextView) viewButton.findViewById(R.id.imagePickerLabel);
        // Every call starts in the loading state: spinner and image visible, label hidden. A null
        // url switches straight to the label-only placeholder.
        activityIndicator.setVisibility(View.VISIBLE);
        textLabel.setVisibility(View.INVISIBLE);
        iconImageView.setVisibility(View.VISIBLE);
        Button pickerButton = (Button) viewButton.findViewById(R.id.imgButton);

        // Keep the activity indicator above the image
        activityIndicator.bringToFront();
        viewButton.invalidate();

        if (url == null) {

            textLabel.setVisibility(View.VISIBLE);
            iconImageView.setVisibility(View.INVISIBLE);
            activityIndicator.setVisibility(View.INVISIBLE);
            return;
        }

        // Ion loads the bitmap asynchronously. On a load error or a rejected bitmap the first
        // image is removed and showTopImage(0) tries the next, stepping down the list until one
        // loads or the list empties and the placeholder shows. All callers pass index 0, so
        // removing entry 0 drops the image that was tried.
        Ion.with(getApplicationContext())
                .load(url)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (e != null) {
                            if (pageParser.images.size() > 0) pageParser.images.remove(0);
                            showTopImage(0);
                            return;
                        }

                        boolean res = config.validateBitmap(result,
                                UserPrefs.getInstance().lastCheckItemImageUrl.equalsIgnoreCase(url));
                        if (!res) {
                            if (pageParser.images.size() > 0) pageParser.images.remove(0);
                            showTopImage(0);
                            return;
                        }

                        // The views are looked up again because the callback runs later; it
                        // returns quietly if they are gone.
                        ImageView iconImageView = (ImageView) findViewById(R.id.imagePickerImageView);
                        if (iconImageView == null) return;
                        iconImageView.setImageBitmap(result);
                        // get the activity indicator
                        View parentView = (View)iconImageView.getParent();
                        if (parentView == null) return;
                        ProgressBar activityIndicator = (ProgressBar)parentView.findViewById(R.id.activityIndicator);
                        TextView textLabel = (TextView)parentView.findViewById(R.id.imagePickerLabel);
                        activityIndicator.setVisibility(View.INVISIBLE);
                        iconImageView.setVisibility(View.VISIBLE);
                        textLabel.setVisibility(View.INVISIBLE);
                    }
                });
    }


}
