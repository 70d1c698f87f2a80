package com.qualedex.naga.controller.field;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.widget.TextView;

import com.qualedex.babbage.model.Field;
import com.qualedex.naga.AppController;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScrollingNoticeLayout;

/**
 * Common functionality for all different types of fields.
 * Each field fragment that extends this abstract class
 * handles all aspects of displaying and interacting with a field.
 * This class should be subclassed by
 * fragments which are used to display or interact with specific fields.
 * Subclasses should override onCreateView(). If the layout includes scrolling_notice_layout,
 * the holder activity must implement {@link ScrollingNoticeCallback}
 * to give user feedback when the notice is shown or hidden.
 */
public abstract class BaseFieldFragment<T extends Field> extends Fragment {
  /**
   * Callback interface that should be implemented by holder activity(s).
   */
  private ScrollingNoticeCallback noticeCallback;
  /*
    Headers and labels at top indicate field
     */
  /**
   * Basic field components.
   */
  protected TextView headerView;
  protected TextView labelView;
  /**
   * Optional scrolling notice layout.
   */
  protected ScrollingNoticeLayout scrollingNotice;
  private boolean scrollingNoticeDisabled;
  /**
   * The field to which the fragment corresponds.
   */
  protected T field;
  /*
   * True once bindField() has finished; changes made while binding are not treated as responses.
   */
  private boolean ready;
  /**
   * Optional listener for respond to fragment UI changes, notifies on any changes.
   */
  private ResponseListener responseListener;

  /**
   * Callback interface that should be implemented by holder activity(s). Allows the display of helpful notices.
   */
  public interface ScrollingNoticeCallback {
    public void onNoticeShown(Fragment fragment);

    public void onNoticeHidden(Fragment fragment);
  }

  /**
   * Optional callback called when response happen.
   */
  public interface ResponseListener {
    public void onResponseChanged(Field field);
  }

  /**
   * Callback invoked to notify that UI rendering is finished
   */
  public interface ReadyCallback {
    /**
     * Called when UI rendering is finished
     */
    public void onReady();
  }

  /**
   * Loads the field from the "fieldID" argument every time. Without that argument, a field already
   * set on the instance is kept, and with neither the fragment cannot proceed. The cast to T is
   * unchecked, so a stored field of another type fails only where subclass code uses it.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    Bundle args = getArguments();
    if (args != null && args.containsKey("fieldID")) {
      final long fieldID = args.getLong("fieldID");
      field = (T) AppController.getInstance().getDatastore().getField(fieldID);
    } else {
      if (field == null) {
        throw new IllegalArgumentException("The field ID must be passed as an argument to the fragment");
      }
    }
    ready = false;
  }

  /**
   * Fills in the header and label, sets up the scrolling notice when attached to an activity
   * and binds the field. Marks fragment as not ready until bindField completes execution.
   */
  @Override
  public void onResume() {
    // With no getActivity(), super.onResume() and the notice wiring are skipped, but the header, label and binding
    // still run.
    boolean detached = (getActivity() == null);
    if (!detached) {
      super.onResume();
    }
    boolean isRTL = RtlHelper.isRightToLeft();
    if (headerView != null) {
      if (isRTL) {
        headerView.setGravity(Gravity.RIGHT);
      }
      RtlHelper.setFormattedTextOrHide(headerView, field.getHeader(), true);
    }
    if (labelView != null) {
      if (isRTL) {
        labelView.setGravity(Gravity.RIGHT);
      }
      // Example: field number "3" and label "Pain" give "3 Pain". A null or empty number gives the
      // label alone.
      String label = field.getFieldNumber();
      StringBuilder sb = new StringBuilder();
      if (label != null && label.length() != 0) {
        sb.append(label).append(' ');
      }
      sb.append(field.getLabel());
      RtlHelper.setFormattedTextOrHide(labelView, sb.toString(), false);
    }
    if (!detached) {
      setupScrollingNotice();
    }
    // ready stays false during binding so subclass text watchers and filters ignore the values
    // bindField writes.
    ready = false;
    bindField(field);
    ready = true;
  }

  /**
   * @return true if bindField code has finished executing and fragment is ready to process after-bind
   * code.
   */
  public boolean isReady() {
    return ready;
  }

  /**
   * Returns the field, looking it up in the datastore if it has not been loaded yet.
   *
   * @return field
   */
  public T getField() {
    // Falls back to a datastore lookup by "fieldID" without storing the result, so each call
    // repeats the lookup while field is null.
    return field != null ? field : (T) AppController.getInstance().getDatastore()
        .getField(getArguments().getLong("fieldID"));
  }

  /**
   * Set whether or not this field should display a scrolling notice.
   *
   * @param disabled
   */
  public void setScrollingNoticeDisabled(boolean disabled) {
    this.scrollingNoticeDisabled = disabled;
  }

  /**
   * Subclasses must implement this method to bind the given field to the fragment's views.
   * Called from onResume() and refresh().
   *
   * @param field the field this fragment is bound to
   */
  public abstract void bindField(T field);

  /**
   * Subclasses implement this method to notify the callback once the field is ready.
   *
   * @param field the field this fragment is bound to
   */
  public abstract void bindFieldThen(T field, ReadyCallback callback);

  public void setResponseListener(ResponseListener responseListener) {
    this.responseListener = responseListener;
  }

  /**
   * Rebinds from getField() and then reports the notice state. Responses are suppressed until
   * both steps finish.
   */
  public void refresh() {
    ready = false;
    bindField(getField());
    updateScrollingNotice();
    ready = true;
  }

  /**
   * Passes the fragment's own field. Does nothing if no listener is set.
   */
  protected void notifyResponseChanged() {
    if (responseListener != null) {
      responseListener.onResponseChanged(field);
    }
  }

  /**
   * Connects the scrolling notice to the holder activity's callback.
   */
  private void setupScrollingNotice() {
    // The holder must implement ScrollingNoticeCallback only when the layout has a scrolling
    // notice. Otherwise nothing is wired and no exception is thrown.
    if (scrollingNotice != null) {
      Activity host = getActivity();
      if (host instanceof ScrollingNoticeCallback) {
        this.noticeCallback = (ScrollingNoticeCallback) host;
      } else {
        throw new RuntimeException("Holder Activity should implement ScrollingNoticeCallback");
      }
      scrollingNotice.setListener(new ScrollingNoticeListener());
    }
  }

  private void updateScrollingNotice() {
    if (scrollingNotice != null && !scrollingNoticeDisabled) {
      // Runs on the main looper 50 ms later and reads getShowNotice() at that moment, not at the
      // time of the call. While disabled, the callback is never told.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          if (scrollingNotice.getShowNotice()) {
            noticeCallback.onNoticeShown(BaseFieldFragment.this);
          } else {
            noticeCallback.onNoticeHidden(BaseFieldFragment.this);
          }
        }
      }, 50);
    }
  }

  // Listeners
  private class ScrollingNoticeListener implements ScrollingNoticeLayout.NoticeListener {
    @Override
    public void onStateChanged() {
      updateScrollingNotice();
    }
  }
}
