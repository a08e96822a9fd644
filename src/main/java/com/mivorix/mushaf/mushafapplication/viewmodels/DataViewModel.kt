/*
 * Loads the mushaf catalogue as a JSON string from DataRepository, parses it into expandable
 * groups for a list screen, and caches both the raw string and a flattened mushaf list in shared
 * preferences. getMushafs returns its own LiveData at once and fills it later from an observer
 * tied to the given lifecycle owner, so values arrive only while that owner is active. Failures
 * and empty strings are only logged.
 */
package com.mivorix.mushaf.mushafapplication.viewmodels

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.model.DataRepository
import com.mivorix.mushaf.mushafapplication.utilities.CrashlyticsLogger
import com.mivorix.mushaf.mushafapplication.utilities.MushafConverter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class DataViewModel(val lifecycleOwner: LifecycleOwner) : ViewModel() {
    /**
     * Built on first access, so constructing the view model does not create the repository.
     */
    val dataRepository by lazy {
        DataRepository()
    }

    fun getMushafs(context: Context): LiveData<List<ExpandableGroup<*>>> {
        // A fresh LiveData is made for each call, and it gets a value only after a non-empty
        // string arrives, so callers see nothing on empty input.
        val mutableLiveData: MutableLiveData<List<ExpandableGroup<*>>> = MutableLiveData()
        val liveDataMushafs = dataRepository.getMushafsData(context) {
            // A failure with a null localizedMessage is logged as the throwable itself.
            CrashlyticsLogger(context).logToFile(it.localizedMessage ?: it.toString())
            CrashlyticsLogger(context).logData(it.localizedMessage ?: it.toString())
        }
        liveDataMushafs.observe(lifecycleOwner, Observer { mushafsString ->
            if (TextUtils.isEmpty(mushafsString)) {
                CrashlyticsLogger(context).logToFile("Mushafs string is null")
                CrashlyticsLogger(context).logData("Mushafs string is null")
            } else {
                val mushafsList = processMushafs(context, mushafsString)
                mutableLiveData.value = mushafsList
                // The raw JSON is saved only after parsing returns, so a string that fails to
                // parse is not cached.
                SharedPref.save(
                    context,
                    "mushaf_json",
                    mushafsString,
                    "remote_config_pref"
                )
                // Flatten all groups into a single list of mushafs
                val allMushafs = mutableListOf<Mushaf>()
                mushafsList.forEach { group ->
                    if (group.items != null) {
                        // Every item must be a Mushaf, because the cast throws for any other item
                        // type.
                        group.items.forEach { item ->
                            allMushafs.add(item as Mushaf)
                        }
                    }
                }
                SharedPref.save(
                    context,
                    "all_mushafs",
                    MushafConverter.MushafConv.toJson(allMushafs),
                    "remote_config_pref"
                )
            }
        })
        return mutableLiveData
    }

    private fun processMushafs(context: Context, mushafsString: String): List<ExpandableGroup<*>> {
        return MushafConverter.toGroups(MushafConverter.Group.fromJson(mushafsString))
    }

    /**
     * Asks the repository again on every read instead of holding one LiveData.
     */
    val infoTotalPages: LiveData<Int>
        get() = dataRepository.getInfoTotalPages()
}
