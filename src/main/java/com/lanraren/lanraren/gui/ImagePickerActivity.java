/*
 * Shows a grid of candidate image URLs taken from the launching intent, downloads each one as a
 * bitmap to test it, and returns the URL the user picks. loadMore starts one request per URL. Each
 * completion records its URL, keeps the URL with its pixel area if validation passes, and calls
 * updateLoadingProgress. When every URL has reported, or ten seconds pass with no report as
 * checked by checkUiTimeout, the kept URLs are sorted largest first and shown. Tapping a cell
 * cancels pending requests and returns the shown URLs with the chosen one first.
 */
package com.lanraren.lanraren.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.config;
import com.lanraren.lanraren.helpers.UserPrefs;
import com.lanraren.lanraren.pages.BaseActionBarActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImagePickerActivity extends BaseActionBarActivity {
    /**
     * Set once the kept images have been sorted and shown, so neither the progress path nor the
     * timeout path repeats that step; loadMore clears it.
     */
    private boolean didSort;
    private ImagesAdaptor mAdapter;
    /**
     * Time of the last download report, which checkUiTimeout measures its ten quiet seconds from.
     */
    private long lastImageTime;

    public ImagePickerActivity() {
        lastImageTime = System.currentTimeMillis();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        // The screen width in whole inches gives the column count: for example, 1080 pixels at 420
        // dpi gives 2 columns.
        int numColumns = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().densityDpi;
        GridView gridView = (GridView) findViewById(R.id.imagesGrid);
        gridView.setNumColumns(numColumns);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String url = ImagePickerActivity.this.mAdapter.getItem(position);
                ImagePickerActivity.this.finishWithResult(url);
            }
        });
        this.mAdapter = new ImagesAdaptor(this);
        Bundle bundle = getIntent().getBundleExtra("extra");
        // A missing list becomes an empty one so that later size calls still work.
        this.mAdapter.imagesUrl = (ArrayList) bundle.getSerializable("images");
        if (this.mAdapter.imagesUrl == null) {
            this.mAdapter.imagesUrl = new ArrayList<>();
        }
        gridView.setAdapter(this.mAdapter);
        try {
            this.mAdapter.loadMore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void homeSelected() {
        // Every download shares imageGroup, so this one call stops all of them.
        Ion.getDefault(this).cancelAll(this.mAdapter.imageGroup);
        super.homeSelected();
    }

    public void updateLoadingProgress() {
        // Share of URLs that have reported: 3 of 4 gives 0.75. Failed downloads count too, because
        // each completion is recorded.
        float progress = ((float) this.mAdapter.downloadedImagesUrls.size()) / ((float) this.mAdapter.imagesUrl.size());
        if (!this.didSort) {
            showProgressIndicator(true, progress, this.mAdapter.imagesUrl.size());
        }
        this.lastImageTime = System.currentTimeMillis();
        if (progress >= 1.0d && !this.didSort) {
            this.didSort = true;
            this.mAdapter.sortImageUrls();
            this.mAdapter.showValidImages();
            showProgressIndicator(false, 1.0f, this.mAdapter.imagesUrl.size());
        }
    }

    public void checkUiTimeout() {
        // Through the subclass override, this self-call is posted to the UI thread one second
        // later. The method therefore polls each second until ten seconds pass without a report,
        // then shows whatever was kept.
        if (System.currentTimeMillis() - this.lastImageTime < 10000) {
            checkUiTimeout();
            return;
        }
        this.didSort = true;
        this.mAdapter.sortImageUrls();
        this.mAdapter.showValidImages();
        showProgressIndicator(false, 1.0f, this.mAdapter.imagesUrl.size());
    }

    private void finishWithResult(String url) {
        Ion.getDefault(this).cancelAll(this.mAdapter.imageGroup);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        ArrayList<String> allImages = new ArrayList<>();
        for (int n = 0; n < this.mAdapter.getCount(); n++) {
            allImages.add(this.mAdapter.getItem(n));
        }
        // Moves the chosen URL to the front: picking b from [a, b, c] returns [b, a, c].
        allImages.remove(url);
        allImages.add(0, url);
        bundle.putSerializable("images", allImages);
        intent.putExtra("extra", bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Adapter over the URLs on display. It also holds the download state: the URLs to try, those
     * that have reported, those kept, and the area of each kept one.
     */
    private class ImagesAdaptor extends ArrayAdapter<String> {
        private Map<String, Integer> imageAreas;
        Object imageGroup = new Object();
        private ArrayList<String> imagesUrl;
        private Set<String> downloadedImagesUrls = new HashSet<>();
        private ArrayList<String> validImages = new ArrayList<>();

        /**
         * Orders URLs by pixel area, largest first. Areas 100 and 400 compare as 400 against 100,
         * which is positive, so the 400 image leads. An entry with no recorded area sorts before
         * one that has one.
         */
        public class AreaComparator implements Comparator<String> {
            public int compare(String lhs, String rhs) {
                Integer imageAreaOne = ImagesAdaptor.this.imageAreas.get(lhs);
                Integer imageAreaTwo = ImagesAdaptor.this.imageAreas.get(rhs);
                if (imageAreaOne == null || imageAreaTwo == null) {
                    return (imageAreaOne != null || imageAreaTwo == null) ? 1 : -1;
                }
                return imageAreaTwo.compareTo(imageAreaOne);
            }
        }

        public ImagesAdaptor(Context activity) {
            super(activity, 0);
            this.imageAreas = new HashMap<>();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast relies on the inflated layout's root being an ImagePreviewView.
            if (convertView == null) {
                convertView = ImagePickerActivity.this.getLayoutInflater().inflate(R.layout.image_preview_view, null);
            }
            ImagePreviewView previewView = (ImagePreviewView) convertView;
            previewView.setProgressBarVisible(true);
            ImageView imagePreview = (ImageView) previewView.findViewById(R.id.imagePreview);
            String imageUrl = getItem(position);

            // The cell's spinner stays visible until Ion finishes this load, whether the load
            // succeeds or fails.
            Ion.with(imagePreview).load(imageUrl).setCallback(new FutureCallback<ImageView>() {
                public void onCompleted(Exception e, ImageView imageView) {
                    previewView.setProgressBarVisible(false);
                }
            });
            return convertView;
        }

        void loadMore() {
            // The quiet-period check starts first, so the grid still fills even if some downloads
            // never report.
            ImagePickerActivity.this.checkUiTimeout();
            ImagePickerActivity.this.didSort = false;
            ImagePickerActivity.this.mAdapter.clear();
            this.validImages.clear();
            this.downloadedImagesUrls.clear();
            ImagePickerActivity.this.showProgressIndicator(true, 0.0f, ImagePickerActivity.this.mAdapter.imagesUrl.size());
            for (final String url : this.imagesUrl) {
                Ion.with(getContext()).load(url).group(this.imageGroup).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        // The URL is recorded before validation, so progress advances even when
                        // the download failed or validation throws.
                        ImagesAdaptor.this.downloadedImagesUrls.add(url);
                        try {
                            if (config.validateBitmap(bitmap, UserPrefs.getInstance().lastCheckItemImageUrl.equalsIgnoreCase(url))) {
                                ImagesAdaptor.this.validImages.add(url);
                                // Width times height is the sort key: 200 by 300 gives 60000.
                                ImagesAdaptor.this.imageAreas.put(url, bitmap.getWidth() * bitmap.getHeight());
                            }
                        } catch (Exception ex) { }

                        ImagePickerActivity.this.updateLoadingProgress();
                    }
                });
            }
        }

        void showValidImages() {
            // Replaces the grid contents with the kept URLs in their current order, so
            // sortImageUrls must run first, as both callers do.
            ImagePickerActivity.this.mAdapter.clear();
            for (String url : this.validImages) {
                ImagePickerActivity.this.mAdapter.add(url);
            }
        }

        public void sortImageUrls() {
            Collections.sort(this.validImages, new AreaComparator());
        }
    }
}
