/*
 * Bundles a Context, a page number and a name; equality also compares the Context.
 */
package com.mivorix.mushaf.mushafapplication.data

import android.content.Context

data class Hizb(val context: Context, val page: Int, val name: String)
