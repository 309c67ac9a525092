/*
 * Adds two tracked dialog slots (a wait dialog and a general dialog) to a Mosby MVP controller,
 * along with status bar and navigation bar colouring. On attach it casts the hosting activity to
 * ControllerHost and keeps it; destroy drops that reference. Each show method dismisses whatever
 * its slot holds before building a new dialog, so each slot tracks at most one dialog. Detach and
 * destroy dismiss both slots, and activity pause dismisses the wait dialog. Most show methods
 * return early when the context is a finishing AppCompatActivity.
 */
package it.ixnenex.tdownloader.abstractclass;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;

import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.pnikosis.materialishprogress.ProgressWheel;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hannesdorfmann.mosby3.MvpController;

import io.reactivex.Observable;

import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.ActionListener;
import it.ixnenex.tdownloader.OnDismissListener;
import it.ixnenex.tdownloader.SimpleCallback;
import it.ixnenex.tdownloader.StringCallback;

import java.util.List;

public abstract class BaseController extends MvpController {

  /**
   * Set in onAttach and cleared in onDestroy, so it is null before the first attach and after
   * destruction.
   */
  protected ControllerHost host;

  public Context context;

  /**
   * Filled by BaseController_ViewBinding from the controller's view, so the layout must contain
   * these ids with these view types.
   */
  @BindView(R.id.pw_operation)
  protected ProgressWheel progressOperation;

  @BindView(R.id.tv_message_alert)
  protected TextView tvMessageAlert;

  /**
   * Slot for the progress dialog; showWaitDialog and showCancellableWaitDialog dismiss the
   * previous one before replacing it.
   */
  protected MaterialDialog waitDialog;

  /**
   * Slot for the latest alert, confirm, input or info dialog; each of those show methods dismisses
   * the previous one first.
   */
  protected MaterialDialog dialog;




  public BaseController() {
  }

  public BaseController(@Nullable Bundle args) {
    super(args);
  }

  /**
   * Callback handed to the host through ControllerHost.setActionCallback.
   */
  public interface ActionCallback {
    void onConfirm();

    void onCancel();

    void onDismiss2();
  }




  /**
   * Returns false for any context that is not an AppCompatActivity, so such contexts are never
   * treated as finishing.
   */
  private boolean isActivityFinishing(Context context) {
    return (context instanceof AppCompatActivity && ((AppCompatActivity) context).isFinishing());
  }




  /**
   * Dismisses only a dialog that is showing and lets exceptions propagate; the lifecycle callers
   * wrap it in try/catch.
   */
  private void hideWaitDialog() {
    if (waitDialog != null && waitDialog.isShowing())
      waitDialog.dismiss();
  }




  /**
   * The field keeps pointing at the dismissed dialog until the next show method overwrites it.
   */
  public void dismissDialog2() {
    if (dialog != null && dialog.isShowing())
      dialog.dismiss();
  }




  /**
   * Looks up the platform's status_bar_height dimension by name; the result stays 0 below
   * Lollipop, when resources are unavailable, or when getIdentifier finds nothing and returns 0.
   */
  public int getStatusBarHeight() {
    int result = 0;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && getResources() != null) {
      int resourceId =
          getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
        result = getResources().getDimensionPixelSize(resourceId);
      }
    }
    return result;
  }




  /**
   * Dismisses without checking isShowing and logs any exception to CrashReporter instead of
   * rethrowing it.
   */
  public void dismissWaitDialog() {
    try {
      if (waitDialog != null) {
        waitDialog.dismiss();
      }
    } catch (Exception e) {
      CrashReporter.logException(e);
    }
  }




  /**
   * Dismisses both dialogs before dropping the host and calling the superclass; a failure while
   * dismissing is logged so teardown still completes.
   */
  @Override
  protected void onDestroy() {
    try {
      if (dialog != null)
        dismissDialog2();
      if (waitDialog != null)
        hideWaitDialog();
    } catch (Exception ex) {
      CrashReporter.logException(ex);
    }

    host = null;
    super.onDestroy();
  }




  /**
   * Only the wait dialog is closed on pause; the general dialog stays open.
   */
  @Override
  protected void onActivityPaused(Activity activity) {
    super.onActivityPaused(activity);
    dismissWaitDialog();
  }




  @Override
  protected void onAttach(@NonNull View view) {
    super.onAttach(view);
    // The hosting activity must implement ControllerHost, otherwise this cast throws
    // ClassCastException on attach.
    host = (ControllerHost) getActivity();
  }




  /**
   * Same dismissal as onDestroy, done before the superclass detaches the view.
   */
  @Override
  protected void onDetach(@NonNull View view) {
    try {
      if (dialog != null)
        dismissDialog2();

      if (waitDialog != null)
        hideWaitDialog();
    } catch (Exception ex) {
      CrashReporter.logException(ex);
    }

    super.onDetach(view);
  }




  /**
   * setNavigationBarColor exists only from Lollipop on; resColor is a colour resource id resolved
   * through the given context.
   */
  protected void applyNavigationBarColor(Context context, int resColor) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        && getActivity() != null) {
      getActivity().getWindow().setNavigationBarColor(context.getResources().getColor(resColor));
    }
  }




  /**
   * Paints the placeholder view v_status_bar and sets its height to the status bar height. Its
   * layout params must be RelativeLayout.LayoutParams or the cast throws, and nothing happens if
   * the view or the placeholder is absent.
   */
  protected void applyStatusBarColor(@Nullable View view,
                                     int resColor) {
    if (view != null) {
      View viewStatusBar = view.findViewById(R.id.v_status_bar);
      if (viewStatusBar != null && getResources() != null) {
        viewStatusBar.setBackgroundColor(getResources().getColor(resColor));
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams) viewStatusBar.getLayoutParams();
        params.height = getStatusBarHeight();
        viewStatusBar.setLayoutParams(params);
      }
    }
  }




  /**
   * No item is preselected (index -1) and the choice goes to callback. The dialog is not stored,
   * so dismissDialog2 and the lifecycle methods do not close it.
   */
  protected void showListDialog(Context context, int title, int confirm, int color,
                                int action,
                                List<String> options, MaterialDialog.ListCallbackSingleChoice callback) {
    if (isActivityFinishing(context))
      return;

    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.title(title);
    builder.content(confirm);
    builder.items(options);
    builder.titleColor(context.getResources().getColor(color));
    builder.negativeText(context.getString(R.string.cancel));
    builder.itemsCallbackSingleChoice(-1, callback);
    builder.positiveText(action);
    builder.positiveColor(context.getResources().getColor(color));
    builder.show();
  }




  /**
   * A new dialog appears only when the context is an AppCompatActivity with window focus.
   * Otherwise the old one is dismissed and nothing replaces it, leaving the field on the dismissed
   * dialog.
   */
  protected void showWaitDialog(Context context, int color) {
    if (isActivityFinishing(context)) {
      return;
    }

    if (waitDialog != null) {
      waitDialog.dismiss();
    }

    if (context instanceof AppCompatActivity && ((Activity) context).hasWindowFocus()) {
      MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
      builder.content(R.string.wait_loading);
      builder.titleColor(context.getResources().getColor(color));
      builder.progress(true, 0);
      builder.cancelable(false);
      waitDialog = builder.show();
    }
  }




  /**
   * Same flow as showWaitDialog, but with a Cancel button that runs callback; autoDismiss then
   * closes the dialog.
   */
  public void showCancellableWaitDialog(Context context, int text, int color, MaterialDialog.SingleButtonCallback callback) {
    if (isActivityFinishing(context)) {
      return;
    }

    if (waitDialog != null) {
      waitDialog.dismiss();
    }

    if (context instanceof AppCompatActivity && ((Activity) context).hasWindowFocus()) {
      MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
      builder.content(text);
      builder.titleColor(context.getResources().getColor(color));
      builder.progress(true, 0);
      builder.cancelable(false);
      builder.negativeText(R.string.cancel);
      builder.negativeColor(context.getResources().getColor(R.color.archive_primary_dark));
      builder.onNegative(callback);
      builder.autoDismiss(true);
      waitDialog = builder.show();
    }
  }




  /**
   * Returns the built dialog and also stores it in dialog, so later shows and lifecycle methods
   * dismiss it. The negative button shows the action text and runs actionCb. Because of
   * autoDismiss, dismissListener fires after either button as well as on any other dismissal.
   */
  protected MaterialDialog showConfirmDialog(Context context, int title, String confirm,
                                  SimpleCallback okCb,
                                  int color, int positive, int action, ActionListener actionCb,
                                  OnDismissListener dismissListener) {
    dismissDialog2();
    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.title(title);
    builder.content(confirm);
    builder.negativeText(action); // action negative
    builder.positiveText(positive);
    builder.positiveColor(context.getResources().getColor(color));
    builder.negativeColor(context.getResources().getColor(R.color.negative_dialog_color));
    builder.autoDismiss(true);
    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
        okCb.onComplete();
      }
    });

    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
        if (actionCb != null) {
          actionCb.onAction();
        }
      }
    });

    builder.dismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
          dismissListener.onDismiss();
        }
      }
    });
    dialog = builder.build();
    dialog.show();
    return dialog;
  }




  /**
   * The Cancel button has no handler, so only the positive button runs okCb.
   */
  protected void showAlertDialog(Context context, int title, String confirm, final SimpleCallback okCb,
                                 int color, int positive) {

    if (isActivityFinishing(context)) {
      return;
    }

    dismissDialog2();

    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.title(title);
    builder.content(confirm);
    builder.negativeText(R.string.cancel); // action negative
    builder.positiveText(positive);
    builder.positiveColor(context.getResources().getColor(color));
    builder.negativeColor(context.getResources().getColor(R.color.negative_dialog_color));
    builder.autoDismiss(true);
    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
        okCb.onComplete();
      }
    });
    dialog = builder.build();
    dialog.show();
  }




  /**
   * The third argument to input is false, so empty text is not accepted. The entered text reaches
   * okCb as a String.
   */
  protected void showInputDialog(Context context, int title, String hint, String prefill,
                                 StringCallback okCb, int color,
                                 int positive) {

    if (isActivityFinishing(context)) {
      return;
    }

    dismissDialog2();
    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.title(title);
    builder.input(hint, prefill, false, new MaterialDialog.InputCallback() {
      @Override
      public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
        okCb.onResult(String.valueOf(input));
      }
    });

    builder.cancelable(false); // prevents dismiss onbackpressed
    builder.positiveColor(context.getResources().getColor(color));
    builder.linkColor(context.getResources().getColor(color));
    builder.positiveText(positive);
    builder.negativeText(R.string.cancel);
    builder.negativeColor(context.getResources().getColor(R.color.black));
    // Cancel does nothing extra; autoDismiss closes the dialog.
    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(MaterialDialog dialog, DialogAction which) {
      }
    });

    builder.titleColor(context.getResources().getColor(color));
    builder.autoDismiss(true);
    dialog = builder.build();

    // The input field exists only after build, so it is tinted between build and show.
    EditText editText = dialog.getInputEditText();
    if (editText != null)
      MDTintHelper.setTint(editText, context.getResources().getColor(color));

    dialog.show();
  }




  /**
   * A single OK button with no callback, coloured with colorPrimary whatever colour the caller
   * uses elsewhere.
   */
  protected void showInfoDialog(Context context, int title, int confirm) {
    if (isActivityFinishing(context)) {
      return;
    }

    dismissDialog2();
    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.content(confirm);
    builder.title(title);
    builder.positiveColorRes(R.color.colorPrimary);
    builder.positiveText(R.string.ok);
    dialog = builder.build();
    dialog.show();
  }




  /**
   * The title is a plain String here. isCancellable controls dismissal by back press or an outside
   * tap, and the dismiss listener is attached only when it is non-null.
   */
  protected void showConfirmDialogWithDismiss(Context context, String title,
                                              String confirm, final SimpleCallback okCb,
                                              int color, int positive,
                                              DialogInterface.OnDismissListener dismissListener,
                                              boolean isCancellable) {
    if (isActivityFinishing(context)) {
      return;
    }

    dismissDialog2();
    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
    builder.title(title);
    builder.content(confirm);
    builder.positiveText(positive);
    builder.positiveColor(context.getResources().getColor(color));
    builder.autoDismiss(true);
    builder.cancelable(isCancellable);

    if (dismissListener != null)
      builder.dismissListener(dismissListener);

    builder.onPositive((MaterialDialog dialog1, @NonNull DialogAction which) -> okCb.onComplete());
    dialog = builder.build();
    dialog.show();
  }

  /**
   * Contract the hosting activity must implement, since onAttach casts the activity to it.
   */
  public interface ControllerHost {
    void refresh();

    void showProgress();

    void setLoading(boolean isLoading);

    void hideProgress();

    void setActionCallback(ActionCallback actionCallback);

    void showMessage(String message);

    void showError(String message);

    boolean isConnected();

    void finishActivity();

    void hideKeyboard();

    void onBackPressed2();

    void showEmptyState();

    Observable<Boolean> observeConnection();
  }
}
