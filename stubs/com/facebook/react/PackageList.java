/*
 * Stand-in for the PackageList that React Native's build generates by autolinking: the app's npm
 * packages with native code, here react-native-ota-hot-update.
 */
package com.facebook.react;

import android.app.Application;
import com.otahotupdate.OtaHotUpdate;
import java.util.ArrayList;

public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    ArrayList<ReactPackage> packages = new ArrayList<>();
    packages.add(new OtaHotUpdate());
    return packages;
  }
}
