/*
 * Stand-in for React Native's WritableArray: a JavaScript array that native code builds.
 */
package com.facebook.react.bridge

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}
