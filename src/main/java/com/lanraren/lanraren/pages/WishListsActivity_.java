/*
 * Wires the wish-lists screen: once a layout is set, it finds the lists table, hooks the new-list
 * button to onNewListClick and fills the table with populateWishLists. onCreate installs its own
 * OnViewChangedNotifier around super.onCreate and registers this screen on it, so each
 * setContentView call reports back to onViewChanged. The message, indicator, form and close
 * methods hand the base behaviour to UiThreadExecutor, so a caller on another thread still reaches
 * the views on the main thread. IntentBuilder_ starts the screen from a context, a framework
 * fragment or a support fragment.
 */
package com.lanraren.lanraren.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.lanraren.lanraren.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds the lists table and the new-list button. It also routes UI calls through
 * UiThreadExecutor.
 */
public final class WishListsActivity_
    extends WishListsActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this screen: init_ registers onViewChanged on it, and each setContentView
     * override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans stored by class through putBean; getBean gives null for a class never stored.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object> ( );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this screen's notifier the current one and keeps the old one, so the registration
        // in init_ lands here; the old one is put back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the old notifier is restored; the override below fires onViewChanged, which
        // binds the views and fills the table.
        setContentView(R.layout.activity_wish_lists);
    }

    @Override
    public < T extends View > T internalFindViewById(int id) {
        // Unchecked cast: T comes from the caller's target type, so a view of the wrong class
        // fails only where the result is assigned.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which is onViewChangedNotifier_ because
        // onCreate installed it just before.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each layout change reruns onViewChanged, so the table is looked up again and
        // populateWishLists called again for every setContentView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public <T >T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T >void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Left null when the layout has no view with this id.
        listsTable = hasViews.internalFindViewById(R.id.listsTable);
        View view_1 = hasViews.internalFindViewById(R.id.wishlists_newlist_btn);
        // The button is wired only when the layout has it.
        if (view_1 != null) {
            view_1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onNewListClick(view);
                }

            }
            );
        }
        // Runs after the table is bound, since it adds the rows to it.
        populateWishLists();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow, enabled in BaseActionBarActivity, goes to homeSelected, which finishes
        // this screen; any other item goes to the base.
        if (item.getItemId() == android.R.id.home) {
            homeSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showError(final String message) {
        // Runs the base message through UiThreadExecutor with no delay, so a service callback on
        // another thread can call it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WishListsActivity_.super.showError(message);
            }

        }
        , 0L);
    }

    @Override
    public void showSuccess(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WishListsActivity_.super.showSuccess(message);
            }

        }
        , 0L);
    }

    @Override
    public void showActivityIndicator(final boolean show) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WishListsActivity_.super.showActivityIndicator(show);
            }

        }
        , 0L);
    }

    @Override
    public void showProgressIndicator(final boolean animated, final float progress, final int max) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WishListsActivity_.super.showProgressIndicator(animated, progress, max);
            }

        }
        , 0L);
    }

    @Override
    public void onFormInvalid(final String errors, final View failedView, final int senderId) {
        // Two nested posts: the base call runs only when the outer task has run and posted the
        // inner one, so it comes after tasks queued in between.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        WishListsActivity_.super.onFormInvalid(errors, failedView, senderId);
                    }

                }
                , 0L);
            }

        }
        , 0L);
    }

    @Override
    public void closeApp() {
        // Delayed by 1000 ms, so tasks posted just before with no delay, such as a showError
        // message, run first; the share screen then returns with EXIT set.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WishListsActivity_.super.closeApp();
            }

        }
        , 1000L);
    }

    /**
     * Builds the intent for this screen and starts it from whatever it was built with.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<WishListsActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WishListsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), WishListsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), WishListsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of targets: support fragment, then framework fragment, then the context. A
            // context that is no Activity starts the screen without a result, so requestCode goes
            // unused: intent(getApplicationContext()).startForResult(5) ends at
            // context.startActivity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);

            } else {
                if (fragment_!= null) {
                    // Options are passed only from API 16 on, where the overloads taking a Bundle
                    // exist.
                    if (Build.VERSION.SDK_INT >= 16) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= 16) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
