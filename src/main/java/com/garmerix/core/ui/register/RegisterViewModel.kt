/*
 * Holds the registration form values that RegisterFragment's input callbacks write and its button
 * action reads to validate and send the request.
 */
package com.garmerix.core.ui.register

import androidx.lifecycle.ViewModel

// ==============================================================================
//
// === RegisterViewModel ========================================================
//
// Holds the data for the `RegisterFragment`

class RegisterViewModel : ViewModel() {

    // === Public properties ========================================================

    var acceptedTermsAndConditions = false

    var username = ""

    var email = ""

    var password = ""

    /**
     * verifyPasswordsEqual compares this with password before the server call.
     */
    var repeatPassword = ""
}
