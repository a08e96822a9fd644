/*
 * Declares a single no-argument callback, onImageClickedListner, for implementers to receive.
 */
package com.mivorix.mushaf.mushafapplication.helpers

interface OnImageClickListner {
    fun onImageClickedListner()
}
