/*
 * Extends the picker with AndroidAnnotations plumbing. onCreate and setContentView drive a
 * view-change notifier, a map stores beans by class, the home menu item calls homeSelected, and
 * several base methods are reposted to the UI thread through UiThreadExecutor. The nested builder
 * makes the launching intent and starts the picker for a result from an activity or from either
 * fragment type.
 */
package com.lanraren.lanraren.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImagePickerActivity_ extends ImagePickerActivity implements HasViews, BeanHolder {
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ImagePickerActivity_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier as the current one while the base onCreate runs, then
        // restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Signals that the content view is in place so listeners can look up views; the other two
        // overloads do the same.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public <T> T getBean(Class<T> clazz) {
        // This is an unchecked cast, and it returns null for a class that was never stored.
        return (T) beans_.get(clazz);
    }

    public <T> void putBean(Class<T> clazz, T t) {
        beans_.put(clazz, t);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button goes to homeSelected, which cancels pending downloads
        // before the base handling runs.
        if (item.getItemId() == android.R.id.home) {
            homeSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showError(final String message) {
        // Posts the base call to the main thread with an empty task id and no delay, so callers on
        // any thread can use it. The other posting overrides below follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                ImagePickerActivity_.super.showError(message);
            }
        }, 0L);
    }

    public void showSuccess(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                ImagePickerActivity_.super.showSuccess(message);
            }
        }, 0L);
    }

    public void showActivityIndicator(final boolean visible) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                ImagePickerActivity_.super.showActivityIndicator(visible);
            }
        }, 0L);
    }

    public void showProgressIndicator(final boolean visible, final float progress, final int secs) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                ImagePickerActivity_.super.showProgressIndicator(visible, progress, secs);
            }
        }, 0L);
    }

    public void onFormInvalid(final String message, final View view, final int color) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                ImagePickerActivity_.super.onFormInvalid(message, view, color);
            }
        }, 0L);
    }

    public void closeApp() {
        // The base closeApp runs after a one-second delay.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                ImagePickerActivity_.super.closeApp();
            }
        }, 1000L);
    }

    /**
     * Posting here means the base progress logic, which changes adapter state and views, runs on
     * the UI thread whichever thread calls it.
     */
    public void updateLoadingProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                ImagePickerActivity_.super.updateLoadingProgress();
            }
        }, 0L);
    }

    public void checkUiTimeout() {
        // The one-second delay turns the base method's self-call into a poll that runs once per
        // second.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                ImagePickerActivity_.super.checkUiTimeout();
            }
        }, 1000L);
    }

    /**
     * Builds the launch intent and remembers which fragment, if any, it was created from, so the
     * result is delivered there.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ImagePickerActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ImagePickerActivity_.class);
            this.fragmentSupport_ = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ImagePickerActivity_.class);
            this.fragment_ = fragment;
        }

        public PostActivityStarter startForResult(int requestCode) {
            // Prefers a support fragment, then a framework fragment, then an Activity context. A
            // plain Context cannot receive a result, so the last branches only start the activity.
            if (this.fragmentSupport_ != null) {
                this.fragmentSupport_.startActivityForResult(this.intent, requestCode);
            } else if (this.fragment_ != null) {
                // Overloads that take an options bundle exist only from API level 16, so older
                // devices use the plain call.
                if (Build.VERSION.SDK_INT >= 16) {
                    this.fragment_.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    this.fragment_.startActivityForResult(this.intent, requestCode);
                }
            } else if (this.context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) this.context, this.intent, requestCode, this.lastOptions);
            } else if (Build.VERSION.SDK_INT >= 16) {
                this.context.startActivity(this.intent, this.lastOptions);
            } else {
                this.context.startActivity(this.intent);
            }
            return new PostActivityStarter(this.context);
        }
    }
}
