/*
 * Stand-in for React Native's ReactContextBaseJavaModule: a native module with its application
 * context and the constants it hands JavaScript.
 */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  public Map<String, Object> getConstants() {
    return null;
  }
}
