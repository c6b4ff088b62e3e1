package com.mivemex

import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import org.robolectric.Shadows.shadowOf

/** Waits (up to about 3 s) for a module's background work and the main thread to settle the promise. */
fun await(promise: PromiseImpl): PromiseImpl {
  repeat(300) {
    shadowOf(Looper.getMainLooper()).idle()
    if (promise.isSettled) return promise
    Thread.sleep(10)
  }
  return promise
}
