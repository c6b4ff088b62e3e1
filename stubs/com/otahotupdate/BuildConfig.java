/*
 * Stand-in for the BuildConfig that react-native-ota-hot-update's Gradle build generates: the app
 * is built for the old architecture, which the package's oldarch sources serve.
 */
package com.otahotupdate;

public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
