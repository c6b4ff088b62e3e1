/*
 * Stand-in for React Native's ReactContext: the context that native modules share, knowing the
 * current activity (from its resume until it is destroyed) and running work on the UI thread.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) {
      currentActivity = null;
    }
  }

  public void runOnUiQueueThread(Runnable runnable) {
    UiThreadUtil.runOnUiThread(runnable);
  }
}
