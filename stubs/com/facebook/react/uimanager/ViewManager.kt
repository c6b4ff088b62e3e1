/*
 * Stand-in for React Native's ViewManager; no package here has view managers.
 */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
