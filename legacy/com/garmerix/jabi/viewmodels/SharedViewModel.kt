/*
 * Holds the app's database helper, network client and logged-in user as LiveData, each seeded once
 * from SplashActivity's static fields when the view model is built, and lets screens log a user in
 * or out.
 */
package com.garmerix.jabi.viewmodels

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garmerix.jabi.SplashActivity
import com.garmerix.jabi.data.User
import com.garmerix.jabi.net.JabiClient
import com.garmerix.jabi.storage.DatabaseHelper
import com.garmerix.jabi.storage.LocalStorage

class SharedViewModel(application: Application) : AndroidViewModel(application) {

    val context: Context = application.applicationContext

    private val _database = MutableLiveData<DatabaseHelper>().apply {
        value = SplashActivity.database
    }
    var database: LiveData<DatabaseHelper> = _database

    private val _jabiClient = MutableLiveData<JabiClient>().apply {
        value = SplashActivity.jabiClient
    }
    var jabiClient: LiveData<JabiClient> = _jabiClient

    private val _loggedUser = MutableLiveData<User>().apply {
        value = SplashActivity.user
    }
    var loggedUser: LiveData<User> = _loggedUser

    /**
     * Derived from the current user value, so observers of loggedUser and this flag agree.
     */
    val isUserLoggedIn: Boolean
        get() = _loggedUser.value != null

    /**
     * A null user is ignored, so logIn(null) keeps the current user instead of logging out.
     */
    fun logIn(user: User?) {
        user?.let { _loggedUser.value = it }
    }

    /**
     * Overwrites the stored username and password before clearing the user, and like logIn must
     * run on the main thread.
     */
    fun logOut() {
        LocalStorage.setUsername("", context)
        LocalStorage.setPassword("", context)
        _loggedUser.value = null
    }
}
