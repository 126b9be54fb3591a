/*
 * Subclass of ShareActivity that binds layout views into the parent's fields, attaches the
 * add-gift click handler and moves calls onto the right thread. onCreate installs this instance's
 * notifier so that init_ registers the activity as a listener. Each later setContentView then
 * fires onViewChanged, which looks the views up by id, assigns the fields and calls updateViews.
 * The UI-facing methods queue the parent's version on the main thread through UiThreadExecutor,
 * while processUrl runs the parent's version on BackgroundExecutor. The nested IntentBuilder_
 * starts this activity from a Context or from either kind of Fragment.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.gson.internal.LinkedTreeMap;
import com.lanraren.lanraren.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShareActivity_
  extends ShareActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Notifier owned by this instance; onViewChanged runs only when a setContentView override fires
   * it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Per-activity bean store keyed by class; getBean returns null for any type that was never put.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier returns the notifier it displaced, so the registration made in init_ lands
    // on this instance's notifier. The displaced one is put back after super.onCreate, so
    // listeners registered later go elsewhere.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    // Registration must happen before this call, so a setContentView made inside the parent's
    // onCreate already reaches onViewChanged.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked; asking for the wrong view type fails with ClassCastException where
    // the caller assigns the result.
    return ((T) findViewById(id));
  }

  @SuppressWarnings({
      "unchecked",
      "rawtypes"
  })
  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying only after the layout is set lets the id lookups in onViewChanged find the
    // inflated views.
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

  public static ShareActivity_.IntentBuilder_ intent(Context context) {
    return new ShareActivity_.IntentBuilder_(context);
  }

  public static ShareActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new ShareActivity_.IntentBuilder_(fragment);
  }

  public static ShareActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
    return new ShareActivity_.IntentBuilder_(fragment);
  }

  @Override
  @SuppressWarnings({
      "unchecked",
      "rawtypes"
  })
  public <T_TYPE_ extends Object> T_TYPE_ getBean(Class<T_TYPE_> type_){
    return ((T_TYPE_) beans_.get(type_));
  }

  @Override
  public <T_TYPE_ extends Object> void putBean(Class<T_TYPE_> type_, T_TYPE_ object_){
    beans_.put(type_, object_);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // findViewById returns null for an id missing from the current layout, so such a field is left
    // null.
    pageTitleField = ((EditText) hasViews.internalFindViewById(R.id.pageTitle));
    pageDescriptionField = ((EditText) hasViews.internalFindViewById(R.id.pageDescription));
    pagePriceField = ((EditText) hasViews.internalFindViewById(R.id.pagePrice));
    pageAddGiftToButton = ((Button) hasViews.internalFindViewById(R.id.pageAddGiftToButton));
    pageImagesButton = ((RelativeLayout) hasViews.internalFindViewById(R.id.pageImagesButton));
    favouriteGiftCheckbox = ((CheckBox) hasViews.internalFindViewById(R.id.favouriteGiftCheckbox));
    categorySpinner = ((Spinner) hasViews.internalFindViewById(R.id.categorySpinner));
    syncLabel = ((TextView) hasViews.internalFindViewById(R.id.syncLabel));
    pageContinueButton = ((Button) hasViews.internalFindViewById(R.id.pageContinueButton));
    {
      // The add-gift button is looked up a second time, and its listener is attached only when the
      // view exists.
      View view = hasViews.internalFindViewById(R.id.pageAddGiftToButton);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ShareActivity_.this.onAddGiftButton(view);
          }
        });
      }
    }
    // Runs last, so updateViews sees every field already assigned.
    updateViews();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home item is consumed by returning true; every other item goes to the parent's handling.
    boolean result_ = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        homeSelected();
        break;
      default:
        result_ = super.onOptionsItemSelected(item);
        break;
    }
    return result_;
  }

  public void showError(final String errorMessage) {
    // Queues the parent's showError on the main thread, so background code such as processUrl can
    // call it.
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            ShareActivity_.super.showError(errorMessage);
          }
        },
        0L);
  }

  public void showSuccess(final String message) {
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            ShareActivity_.super.showSuccess(message);
          }
        },
        0L);
  }

  public void showActivityIndicator(final boolean isBusy) {
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            ShareActivity_.super.showActivityIndicator(isBusy);
          }
        },
        0L);
  }

  public void showProgressIndicator(final boolean isBusy, final float progress, final int status) {
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            ShareActivity_.super.showProgressIndicator(isBusy, progress, status);
          }
        },
        0L);
  }

  public void onFormInvalid(final String errorMessage, final View failedView, final int senderId) {
    // The parent call is queued from inside a task that already runs on the main thread, so it
    // runs one main-thread turn later than the other wrappers.
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            UiThreadExecutor.runTask(
                "",
                new Runnable() {
                  @Override
                  public void run() {
                    ShareActivity_.super.onFormInvalid(errorMessage, failedView, senderId);
                  }
                },
                0L);
          }
        },
        0L);
  }

  public void closeApp() {
    // Same queuing as the other wrappers, but with a delay of 1000 ms, so the parent's closeApp
    // runs about one second after the call.
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            ShareActivity_.super.closeApp();
          }
        },
        1000L);
  }

  public void updateCategoriesWithCheckResult(final LinkedTreeMap list) {
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            ShareActivity_.super.updateCategoriesWithCheckResult(list);
          }
        },
        0L);
  }

  public void updateFormWithCheckedItem(final LinkedTreeMap item, final String url) {
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            ShareActivity_.super.updateFormWithCheckedItem(item, url);
          }
        },
        0L);
  }

  public void onDidParsePage() {
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            ShareActivity_.super.onDidParsePage();
          }
        },
        0L);
  }

  public void setImagePickerIcon(final String url, final int count) {
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            ShareActivity_.super.setImagePickerIcon(url, count);
          }
        },
        0L);
  }

  public void processUrl(final String url) {
    // The parent's processUrl runs off the main thread; any UI update it makes has to go through
    // the main-thread wrappers above, such as updateFormWithCheckedItem or onDidParsePage.
    BackgroundExecutor.execute(
        new BackgroundExecutor.Task("", 0L, "") {
          public void execute() {
            try {
              ShareActivity_.super.processUrl(url);
            } catch (final Throwable e) {
              // A Throwable is handed to the process-wide default handler for the current thread
              // instead of leaving the task.
              Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
          }
        });
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<ShareActivity_.IntentBuilder_>
  {

    /**
     * At most one of the two fragment fields is set, and which one is set decides how
     * startForResult launches.
     */
    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, ShareActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment's activity serves as the launch context, so the fragment must be attached
      // when the builder is created.
      super(fragment.getActivity(), ShareActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), ShareActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Order of preference: support fragment, framework fragment, an Activity context, then any
      // other context. With a fragment, the result is delivered to that fragment.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          // The options bundle is passed only on API 16 (JELLY_BEAN) and later, the first level
          // with an overload that accepts it.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fragment_.startActivityForResult(intent, requestCode, lastOptions);
          } else {
            fragment_.startActivityForResult(intent, requestCode);
          }
        } else {
          // A context that is not an Activity cannot receive a result, so it falls back to plain
          // startActivity and requestCode is dropped.
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
