/*
 * Subclass of SignUpActivity that binds the sign-up form views into the parent's fields, wires the
 * create button and runs UI calls on the main thread. onCreate installs this instance's notifier
 * so init_ can register the activity as a listener. setContentView then triggers onViewChanged,
 * which fills the EditText fields, attaches the click handler and calls populateFields. Overridden
 * display methods and proceedToWishCreation queue the parent's version on the main thread through
 * UiThreadExecutor, so the sign-up service callback can call them. IntentBuilder_ launches the
 * activity from a Context or from either Fragment type.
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
import android.widget.EditText;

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

public final class SignUpActivity_
  extends SignUpActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Notifier owned by this instance; it fires onViewChanged after each setContentView.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Per-activity bean store keyed by class; getBean returns null for a type that was never put.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swaps in this instance's notifier so the registration in init_ attaches to it. The previous
    // notifier is restored after super.onCreate, so later registrations go elsewhere.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    // The parent's onCreate calls setContentView, which reaches onViewChanged only because the
    // listener was registered just before.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast; a mismatched view type fails with ClassCastException where the result is
    // assigned.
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
    // Notifying after the layout is set lets the lookups in onViewChanged find the inflated views.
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

  public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
    return new IntentBuilder_(fragment);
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
    // An id missing from the layout leaves its field null, and populateFields would then fail on
    // signup_country or the password fields.
    signup_firstname = ((EditText) hasViews.internalFindViewById(R.id.signup_firstname));
    signup_lastname = ((EditText) hasViews.internalFindViewById(R.id.signup_lastname));
    signup_email = ((EditText) hasViews.internalFindViewById(R.id.signup_email));
    signup_password = ((EditText) hasViews.internalFindViewById(R.id.signup_password));
    signup_password_confirmation = ((EditText) hasViews.internalFindViewById(R.id.signup_password_confirmation));
    signup_city = ((EditText) hasViews.internalFindViewById(R.id.signup_city));
    signup_partner_firstname = ((EditText) hasViews.internalFindViewById(R.id.signup_partner_firstname));
    signup_partner_lastname = ((EditText) hasViews.internalFindViewById(R.id.signup_partner_lastname));
    signup_street = ((EditText) hasViews.internalFindViewById(R.id.signup_street));
    signup_postal_code = ((EditText) hasViews.internalFindViewById(R.id.signup_postal_code));
    signup_country = ((EditText) hasViews.internalFindViewById(R.id.signup_country));
    {
      // The create button is not kept in a field; it only gets a click listener, and only when the
      // view exists.
      View view = hasViews.internalFindViewById(R.id.signup_create_new_list_btn);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            SignUpActivity_.this.onCreateListButton(view);
          }
        });
      }
    }
    // Runs after every field is assigned, since populateFields writes into signup_country and both
    // password fields.
    populateFields();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home item is consumed by returning true; other items go to the parent.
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

  /**
   * Queues the parent's showError on the main thread, so the service callback can call it from any
   * thread.
   */
  public void showError(final String errorMessage) {
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            SignUpActivity_.super.showError(errorMessage);
          }
        },
        0L);
  }

  public void showSuccess(final String errorMessage) {
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            SignUpActivity_.super.showSuccess(errorMessage);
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
            SignUpActivity_.super.showActivityIndicator(isBusy);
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
            SignUpActivity_.super.showProgressIndicator(isBusy, progress, status);
          }
        },
        0L);
  }

  public void onFormInvalid(final String errorMessage, final View failedView, final int senderId) {
    // The parent call is queued from within a task already on the main thread, so it runs one
    // main-thread turn later than the other wrappers.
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
                    SignUpActivity_.super.onFormInvalid(errorMessage, failedView, senderId);
                  }
                },
                0L);
          }
        },
        0L);
  }

  public void closeApp() {
    // Queued with a 1000 ms delay, so the parent's closeApp runs about a second after the call.
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            SignUpActivity_.super.closeApp();
          }
        },
        1000L);
  }

  void proceedToWishCreation() {
    // The sign-up callback calls this method; queuing on the main thread starts the next activity
    // from that thread.
    UiThreadExecutor.runTask(
        "",
        new Runnable() {
          @Override
          public void run() {
            SignUpActivity_.super.proceedToWishCreation();
          }
        },
        0L);
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<SignUpActivity_.IntentBuilder_>
  {

    /**
     * At most one of the two fragment fields is set, and which one decides how startForResult
     * launches.
     */
    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, SignUpActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment's activity becomes the launch context, so the fragment must be attached when
      // the builder is created.
      super(fragment.getActivity(), SignUpActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), SignUpActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Order of preference: support fragment, framework fragment, an Activity context, then any
      // other context.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          // The options bundle is passed only on API 16 (JELLY_BEAN) and later, where the overload
          // that accepts it exists.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fragment_.startActivityForResult(intent, requestCode, lastOptions);
          } else {
            fragment_.startActivityForResult(intent, requestCode);
          }
        } else {
          // A context that is not an Activity cannot get a result back, so plain startActivity is
          // used and requestCode is dropped.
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
