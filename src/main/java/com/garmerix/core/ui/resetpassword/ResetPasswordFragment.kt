/*
 * A two-step password reset that reuses the registration screen's views, view model and button.
 * Step one shows only the username and email fields and asks the client to verify that pair. A 200
 * reply makes the callback call setStep2Ui, which swaps in the password fields and rebinds the
 * button to resetPassword. Step two checks the passwords, sends the reset, and on a valid response
 * shows a message and navigates back. Both steps clear the previous error first and report
 * validation, exception or server failures through setError.
 */
package com.garmerix.core.ui.resetpassword

import android.os.Bundle
import android.view.View

import com.garmerix.core.R
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.ui.register.RegisterFragment

class ResetPasswordFragment : RegisterFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        usernameView?.visibility = View.VISIBLE
        emailView?.visibility = View.VISIBLE
        passwordView?.visibility = View.GONE
        repeatPasswordView?.visibility = View.GONE
        termsAndConditionsView?.visibility = View.GONE
    }

    override fun initActionButton() {
        buttonView?.init(
            label = getString(R.string.fragment_reset_password_button_step1),
            buttonPressed = { verifyUsernameAndEmail() }
        )
    }

    fun verifyUsernameAndEmail() {
        setError(null)

        // A null view compares unequal to false and so counts as valid; only a view that exists
        // and rejects its input blocks the request.
        val usernameValid = usernameView?.validateInput() != false
        val emailValid = emailView?.validateInput() != false

        if (usernameValid && emailValid) {
            try {
                // This runs before showLoading, so if it throws, the loading indicator is never
                // turned on and the catch below shows the exception message.
                verifyEmailValid()
                showLoading(true)
                sharedViewModel.client?.verifyUsernameAndEmail(
                    email = viewModel.email,
                    username = viewModel.username,
                    responseAction = { response ->
                        when (response.code) {
                            // Only a 200 moves on to step two; the UI change is posted through
                            // executeOnMainThread rather than done in the callback directly.
                            200 ->
                                executeOnMainThread {
                                    showLoading(false)
                                    setStep2Ui()
                                }

                            // A 404 gets its own message; every other code falls to the general
                            // error.
                            404 ->
                                setError(getString(R.string.fragment_reset_password_invalid_verification))

                            else ->
                                setError(getString(R.string.error_general))
                        }
                    },
                    failureAction = ::failureAction
                )
            }
            catch (exception: Exception) {
                setError(exception.message!!)
            }
        }
    }

    /**
     * The button is rebound here, so the next press calls resetPassword instead of verifying
     * again.
     */
    fun setStep2Ui() {
        usernameView?.visibility = View.GONE
        emailView?.visibility = View.GONE
        passwordView?.visibility = View.VISIBLE
        repeatPasswordView?.visibility = View.VISIBLE

        buttonView?.init(
            label = getString(R.string.fragment_reset_password_button_step2),
            buttonPressed = { resetPassword() }
        )
    }

    fun resetPassword() {
        setError(null)

        val passwordValid = passwordView?.validateInput() != false
        val repeatPasswordValid = repeatPasswordView?.validateInput() != false

        if (passwordValid && repeatPasswordValid) {
            try {
                // Like the email check in step one, this runs before loading is shown, so a thrown
                // mismatch ends in the catch below.
                verifyPasswordsEqual()
                showLoading(true)
                sharedViewModel.client?.resetPassword(
                    username = viewModel.username,
                    password = viewModel.password,
                    responseAction = { response ->
                        if (GarmeRixParser.isValid(response)) {
                            executeOnMainThread {
                                showLoading(false)
                                showMessage(getString(R.string.fragment_reset_password_success))
                                navigateBack()
                            }
                        }
                        else {
                            setError(getString(R.string.error_general))
                        }
                    },
                    failureAction = ::failureAction
                )
            }
            catch (exception: Exception) {
                setError(exception.message!!)
            }
        }
    }
}
