/*
 * Subclass of the new-list screen that binds its views, wires its clicks and moves UI updates onto
 * the main thread. onCreate makes its own notifier current while the parent runs, so the layout
 * set in the parent's onCreate reaches onViewChanged. That method finds the four fields, attaches
 * the submit and date listeners and fills the spinner. The display methods are overridden to queue
 * the parent call on the main thread. A nested builder creates the intent that opens this screen.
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

public final class NewWishListActivity_
    extends NewWishListActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Fired by each setContentView override, so the fields are rebound whenever the layout
     * changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Store for getBean and putBean, holding one object per class key.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object> ( );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come first, because init_ registers this activity with whichever notifier
        // is current. The parent onCreate then sets the layout, which fires onViewChanged before
        // the previous notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public < T extends View > T internalFindViewById(int id) {
        // Returns null when the id is not in the current layout. The cast takes the view type the
        // caller assigns the result to.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    /**
     * Binding order matters here. creationDateField must be assigned before its click listener is
     * attached below, and eventTypeSpinnerField before populateSpinner runs at the end.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        creationDateField = hasViews.internalFindViewById(R.id.newlist_creation_date);
        headingField = hasViews.internalFindViewById(R.id.newlist_heading);
        descriptionField = hasViews.internalFindViewById(R.id.newlist_welcome_msg);
        eventTypeSpinnerField = hasViews.internalFindViewById(R.id.newlist_listtype);
        // The submit button is looked up only to attach its listener, and this step is skipped if
        // the layout lacks it.
        View view_5 = hasViews.internalFindViewById(R.id.newlist_submit_btn);
        if (view_5 != null) {
            view_5.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onSubmitClick(view);
                }

            }
            );
        }
        // Tapping the date field opens the picker.
        if (creationDateField!= null) {
            creationDateField.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onDateClick(view);
                }

            }
            );
        }
        populateSpinner();
    }

    /**
     * The action-bar home item is consumed and routed to homeSelected. Any other item goes to the
     * parent.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            homeSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queued on the main thread without delay, so service callbacks may call it from any thread.
     * The other display overrides below follow the same pattern.
     */
    @Override
    public void showError(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewWishListActivity_.super.showError(message);
            }

        }
        , 0L);
    }

    @Override
    public void showSuccess(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewWishListActivity_.super.showSuccess(message);
            }

        }
        , 0L);
    }

    @Override
    public void showActivityIndicator(final boolean show) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewWishListActivity_.super.showActivityIndicator(show);
            }

        }
        , 0L);
    }

    @Override
    public void showProgressIndicator(final boolean animated, final float progress, final int max) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewWishListActivity_.super.showProgressIndicator(animated, progress, max);
            }

        }
        , 0L);
    }

    /**
     * Posted twice, one task inside the other, so the parent handler runs two turns of the main
     * queue later.
     */
    @Override
    public void onFormInvalid(final String errors, final View failedView, final int senderId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        NewWishListActivity_.super.onFormInvalid(errors, failedView, senderId);
                    }

                }
                , 0L);
            }

        }
        , 0L);
    }

    /**
     * Delayed by 1000 milliseconds, so the parent closeApp runs about one second after the call.
     */
    @Override
    public void closeApp() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewWishListActivity_.super.closeApp();
            }

        }
        , 1000L);
    }

    /**
     * Intent builder for this screen. When built from a fragment, it keeps that fragment so a
     * result returns to it.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<NewWishListActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NewWishListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), NewWishListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), NewWishListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment (passing options only
            // on API 16 or later), then an activity through ActivityCompat. Any other context gets
            // a plain startActivity, and the request code is lost.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);

            } else {
                if (fragment_!= null) {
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
            // Lets the caller chain a follow-up step on the launching context.
            return new PostActivityStarter(context);
        }

    }

}
