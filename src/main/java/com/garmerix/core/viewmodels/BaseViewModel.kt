/*
 * Gives each screen the API client, init response and signed-in user, all copied from
 * SplashActivityBase when the view model is built. The user sits in a private MutableLiveData that
 * observers can only read; logIn skips null, while logOut blanks the stored username and password
 * before clearing it.
 */
package com.garmerix.core.viewmodels

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garmerix.core.SplashActivityBase
import com.garmerix.core.data.User
import com.garmerix.core.enums.InitResponse
import com.garmerix.core.enums.StorageKey
import com.garmerix.core.net.GarmeRixClient
import com.garmerix.core.storage.LocalStorage

open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    val context: Context = application.applicationContext

    /**
     * The !! throws if SplashActivityBase.client is still null at construction, so no subclass can
     * be built before it is set.
     */
    open val client: GarmeRixClient = SplashActivityBase.client!!
    val initResponse = SplashActivityBase.initResponse

    private val _loggedUser = MutableLiveData<User?>()
    var loggedUser: LiveData<User?> = _loggedUser
        private set

    init {
        _loggedUser.value = SplashActivityBase.loggedInUser
    }

    val isUserLoggedIn: Boolean
        get() = _loggedUser.value != null

    fun logIn(user: User?) {
        user ?: return
        _loggedUser.value = user
    }

    open fun logOut() {
        LocalStorage.set(context, StorageKey.USERNAME, "")
        LocalStorage.set(context, StorageKey.PASSWORD, "")
        _loggedUser.value = null
    }
}
