/*
 * Exposes the item list as read-only LiveData, which starts empty rather than null; setMyItems
 * replaces it by assigning value, so it must be called on the main thread.
 */
package com.garmerix.jabi.ui.myitems

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garmerix.jabi.data.JabiItem

class MyItemsViewModel: ViewModel() {
    private val _myItems = MutableLiveData<ArrayList<JabiItem>>().apply { value = arrayListOf() }
    val myItems: LiveData<ArrayList<JabiItem>> = _myItems

    fun setMyItems(items: ArrayList<JabiItem>) {
        _myItems.value = items
    }
}
