/*
 * Stand-in for the phone-number one-tap login SDK's AbstractPnsViewDelegate: gets the registered
 * layout once the login page has inflated it.
 */
package com.mobile.auth.gatewayauth.ui

import android.view.View

abstract class AbstractPnsViewDelegate {
  private var rootView: View? = null

  abstract fun onViewCreated(view: View)

  fun findViewById(id: Int): View? = rootView?.findViewById(id)

  internal fun attach(view: View) {
    rootView = view
    onViewCreated(view)
  }
}
