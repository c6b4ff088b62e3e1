/*
 * Stand-in for React Native's NoSuchKeyException: thrown when a map is read at a key it lacks.
 */
package com.facebook.react.bridge

class NoSuchKeyException(msg: String) : RuntimeException(msg)
