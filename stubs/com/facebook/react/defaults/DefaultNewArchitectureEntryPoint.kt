/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: the build's New Architecture
 * flags. The old architecture is built here, so Fabric is off.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = false
}
