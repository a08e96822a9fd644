/*
 * Wraps the app's private shared preferences with save and read helpers that pick the value type
 * at runtime, plus key removal and a fixed set of keys that store and rebuild one favourite
 * Mushaf. save and getData use PREF_NAME unless another file name is passed. Writes go through
 * apply, so the in-memory values change at once and are written to disk in the background.
 */
package com.mivorix.mushaf.mushafapplication.helpers

import android.content.Context

import com.mivorix.mushaf.mushafapplication.data.Mushaf

class SharedPref{

    companion object {
        fun save(context: Context, key: String, value: Any, prefName: String = PREF_NAME) {
            val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Only String, Int, Boolean, Float and Long values are written; any other type matches
            // no branch, and apply then commits an empty edit.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Float -> editor.putFloat(key, value)
                is Long -> editor.putLong(key, value)
            }
            editor.apply()
        }


        fun getData(context: Context, key: String, default: Any, prefName: String = PREF_NAME): Any {
            val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            // The default's runtime type chooses the getter, so callers must pass a default of the
            // stored type, e.g. -1 to read an Int. A key stored under a different type makes the
            // platform getter throw ClassCastException. Any other default type returns an empty
            // string.
            return when (default) {
                is String -> prefs.getString(key, default)!!
                is Int -> prefs.getInt(key, default)
                is Boolean -> prefs.getBoolean(key, default)
                is Float -> prefs.getFloat(key, default)
                is Long -> prefs.getLong(key, default)
                else -> ""
            }
        }

        fun removeKey(context: Context, key: String) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // A missing key is simply skipped, and no edit is started for it.
            if (prefs.contains(key)) {
                prefs.edit().remove(key).apply()
            }
        }

        fun setFavMushaf(context: Context, mushaf: Mushaf) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()

            editor.putString("mushaf_name", mushaf.name)
            editor.putString("mushaf_subName", mushaf.subName)
            editor.putString("mushaf_url", mushaf.url)
            editor.putString("mushaf_arabicName", mushaf.arabicName)
            // The !! calls throw if pages, infoPages or hasInfo is null. This happens before
            // apply, so none of the puts from this call are saved.
            editor.putInt("mushaf_pages", mushaf.pages!!)
            editor.putInt("mushaf_pages_info", mushaf.infoPages!!)
            editor.putBoolean("mushaf_has_info", mushaf.hasInfo!!)
            editor.putFloat("mushaf_size", mushaf.mushafSize)
            editor.putFloat("mushaf_size_info", mushaf.infoSize)
            editor.apply()
        }

        fun getFavMushaf(context: Context): Mushaf {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Each field falls back to a built-in default when its key was never written, so this
            // returns a full Mushaf even before setFavMushaf is called; both sizes default to 0.
            return Mushaf(prefs.getString("mushaf_name", "7afs"),
                    prefs.getString("mushaf_arabicName", "مصحف رواية حفص عن عاصم"),
                    prefs.getString("mushaf_subName", "من طريق الشاطبية (بتوسط المنفصل)"),
                    prefs.getInt("mushaf_pages", 604),
                    prefs.getString("mushaf_url", "http://www.mushaf-files.example/keraat/7afs/"),
                    prefs.getInt("mushaf_pages_info", 33),
                    prefs.getBoolean("mushaf_has_info", true),
                    prefs.getFloat("mushaf_size", 0f),
                    prefs.getFloat("mushaf_size_info", 0f))
        }
    }
}

/**
 * Default file name for save and getData, and the only file used by removeKey and the
 * favourite-mushaf helpers.
 */
const val PREF_NAME = "shared_pref"
