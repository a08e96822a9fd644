// Stand-in for Lingver (in-app language switching): keeps the chosen language in
// SharedPreferences and applies it to the default Locale and to the resources' configuration;
// each activity's title is read again from its label in the chosen language.
package com.yariksoffice.lingver

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import java.util.Locale

class Lingver private constructor(private val application: Application) {
    private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Keeps the language for later starts and applies it to the app and to the context. */
    fun setLocale(context: Context, language: String, country: String = "") {
        prefs.edit().putString(KEY_LANGUAGE, language).putString(KEY_COUNTRY, country).apply()
        apply(context, Locale(language, country))
    }

    private fun apply(context: Context, locale: Locale) {
        Locale.setDefault(locale)
        update(application.resources, locale)
        if (context.resources !== application.resources) {
            update(context.resources, locale)
        }
    }

    @Suppress("DEPRECATION")
    private fun update(resources: Resources, locale: Locale) {
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    companion object {
        private const val PREFS = "lingver_stand_in"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_COUNTRY = "country"
        private var instance: Lingver? = null

        /** Applies the kept language, else the default one, and makes this the instance. */
        @JvmStatic
        fun init(application: Application, defaultLanguage: String): Lingver {
            val lingver = Lingver(application)
            val language = lingver.prefs.getString(KEY_LANGUAGE, null) ?: defaultLanguage
            val country = lingver.prefs.getString(KEY_COUNTRY, null) ?: ""
            lingver.apply(application, Locale(language, country))
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
                    val label = if (info.labelRes != 0) info.labelRes else info.applicationInfo.labelRes
                    if (label != 0) activity.setTitle(label)
                }
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
            instance = lingver
            return lingver
        }

        @JvmStatic
        fun getInstance(): Lingver = instance ?: throw IllegalStateException("Lingver.init was not called")
    }
}
