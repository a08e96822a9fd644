/*
 * Hands out LiveData holders that are already filled: the mushafs JSON text from string resources,
 * and a fixed total page count of 5.
 */
package com.mivorix.mushaf.mushafapplication.model

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mivorix.mushaf.mushafapplication.R

class DataRepository {

    fun getMushafsData(context: Context, error: (Throwable) -> Unit): LiveData<String> {
        val liveData = MutableLiveData<String>()
        val jsonData = context.getString(R.string.mushafs_json)
        // Setting value directly needs the main thread; observers added later still get this
        // stored value.
        liveData.value = jsonData
        return liveData
    }

    fun getInfoTotalPages(): LiveData<Int> {
        val infoTotalPagesLiveData = MutableLiveData<Int>()
        infoTotalPagesLiveData.value = 5
        return infoTotalPagesLiveData
    }

}
