/*
 * Holds the search text as observable state; it starts as "" so the button begins disabled.
 */
package com.garmerix.jabi.ui.filter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FilterViewModel : ViewModel() {

    private val _query = MutableLiveData<String?>().apply { value = "" }
    val query: LiveData<String?> = _query

    fun setQuery(value: String?) {
        _query.value = value
    }
}
