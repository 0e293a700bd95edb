/*
 * Holds the four registration form fields in memory; saveViewModel overwrites all four together,
 * and clearViewModel resets each to an empty string through it.
 */
package com.garmerix.jabi.ui.register

import androidx.lifecycle.ViewModel

class RegisterViewModel: ViewModel() {
    var username: String = ""
    var email: String = ""
    var password: String = ""
    var repeatPassword: String = ""

    fun clearViewModel() {
        saveViewModel("", "", "", "")
    }

    fun saveViewModel(username: String, email: String, password: String, repeatPassword: String) {
        this.username = username
        this.email = email
        this.password = password
        this.repeatPassword = repeatPassword
    }
}
