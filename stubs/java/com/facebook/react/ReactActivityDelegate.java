// Stand-in for React Native's ReactActivityDelegate: ties the activity to the application's React
// host. With no JS to handle back, a back press goes to the activity's default handling.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactHost();
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().onActivityResult(mActivity, requestCode, resultCode, data);
  }

  public boolean onBackPressed() {
    ((ReactActivity) mActivity).invokeDefaultOnBackPressed();
    return true;
  }
}
