/*
 * Application entry point; on creation it initializes Lingver with the "ar" locale before any
 * activity starts.
 */
package com.mivorix.mushaf.mushafapplication

import androidx.multidex.MultiDexApplication

import com.yariksoffice.lingver.Lingver

class App : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        Lingver.init(this, "ar")
    }

}
