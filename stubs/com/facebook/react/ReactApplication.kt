/*
 * Stand-in for React Native's ReactApplication (React Native's Android library is not served
 * here): the Application that owns the app's ReactHost.
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
