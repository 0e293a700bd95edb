package com.garmerix.core.ui.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.garmerix.core.R
import com.garmerix.core.controls.ButtonPrimaryView
import com.garmerix.core.controls.CheckView
import com.garmerix.core.controls.dialogs.BaseDialog
import com.garmerix.core.controls.dialogs.SignUpOkDialog
import com.garmerix.core.controls.inputs.EnterPasswordView
import com.garmerix.core.controls.inputs.EnterView
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.ui.base.BaseFragment
import com.garmerix.core.utils.Utils
import com.garmerix.core.viewmodels.BaseViewModel
import java.net.UnknownHostException

// ==============================================================================
//
// === RegisterFragment =========================================================
//
// Fragment to register a new user

open class RegisterFragment : BaseFragment(BaseViewModel::class.java, R.layout.fragment_register) {

    // === Properties ================================================================

    var usernameView: EnterView? = null
        private set
    var emailView: EnterView? = null
        private set
    var passwordView: EnterPasswordView? = null
        private set
    var repeatPasswordView: EnterPasswordView? = null
        private set
    var termsAndConditionsView: CheckView? = null
        private set
    var buttonView: ButtonPrimaryView? = null
        private set
    /**
     * This is created directly rather than through a ViewModelProvider, so its values live only as
     * long as this fragment instance.
     */
    val viewModel = RegisterViewModel()


    // === Initialisation ============================================================

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) : View? {
        // The base call inflates the layout into root; the lookups below depend on it having run
        // first.
        super.onCreateView(inflater, container, savedInstanceState)

        // Get all the views
        usernameView = root?.findViewById(R.id.username)
        emailView = root?.findViewById(R.id.email)
        passwordView = root?.findViewById(R.id.password)
        repeatPasswordView = root?.findViewById(R.id.repeat_password)
        termsAndConditionsView = root?.findViewById(R.id.terms_and_conditions)
        buttonView = root?.findViewById(R.id.action)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Init the entries
        usernameView?.init(getString(R.string.fragment_register_username))
            { viewModel.username = it }
        emailView?.init(getString(R.string.fragment_register_email))
            { viewModel.email = it }
        passwordView?.initPassword { viewModel.password = it }
        repeatPasswordView?.initPassword(
            getString(R.string.fragment_register_repeat_password))
            { viewModel.repeatPassword = it }

        // Init terms and conditions
        termsAndConditionsView?.init(
            getString(R.string.fragment_register_terms_and_conditions),
            false,
            { viewModel.acceptedTermsAndConditions = it }) {
            // Open the page when clicking the accept terms and conditions
                findNavController().navigate(R.id.action_to_TermsAndConditions)
        }

        // Init action button
        initActionButton()
    }

    /**
     * The view references are cleared with the view, so a fragment on the back stack holds none.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Destroy all objects
        usernameView = null
        emailView = null
        passwordView = null
        repeatPasswordView = null
        termsAndConditionsView = null
        buttonView = null
    }


    // === Action ====================================================================

    // Initialises the action button and its action
    open fun initActionButton() {
        buttonView?.init(getString(R.string.fragment_register_button))
        {
            // Unchecked terms only show an error; no field validation or server call happens.
            if(viewModel.acceptedTermsAndConditions) buttonAction()
            else setError(getString(R.string.fragment_register_error_terms_and_conditions))
        }
    }

    // Executes the register action
    open fun buttonAction() {

        // The previous error is cleared so a stale message does not survive a new attempt.
        setError(null)

        // Validate the username
        val usernameValid = usernameView?.validateInput() ?: true

        // Validate the email
        val emailValid = emailView?.validateInput() ?: true

        // Validate the password
        val passwordValid = passwordView?.validateInput() ?: true

        // Validate the repeated password
        val repeatPasswordValid = repeatPasswordView?.validateInput() ?: true

        // All four validations run before this check so every invalid field gets marked, not just
        // the first one.
        if(usernameValid && emailValid && passwordValid && repeatPasswordValid) {
            // The two verify calls throw with a user-facing message, which the catch below shows;
            // loading starts only after both pass.
            try {
                // Validate the email pattern is correct
                verifyEmailValid()

                // Compare the passwords
                verifyPasswordsEqual()

                // Show the loading circle
                showLoading(true)

                // Call the server
                sharedViewModel.client?.register(viewModel.email, viewModel.username, viewModel.password ,
                { response ->
                    when(response.code) {

                        // User created
                        200 -> {
                            // Hide the loading
                            executeOnMainThread {
                                // The dialog callback navigates back only after the user confirms,
                                // so the fragment stays open until then.
                                showLoading(false)

                                // Inform the user - go back only after pressing the button
                                val dialog : BaseDialog = SignUpOkDialog { navigateBack() }
                                dialog.showDialog(requireActivity())
                            }
                        }

                        // In case there is already a user with the same username or email
                        422 -> {
                            // The cleaned response body names the conflicting field; any text
                            // other than "Username" or "Email" falls back to the general error.
                            val cleanResponse = GarmeRixParser.getCleanResponse(response)

                            if(cleanResponse == "Username") {
                                setError(getString(R.string.fragment_register_error_username_exists))
                            }
                            else if(cleanResponse == "Email") {
                                setError(getString(R.string.fragment_register_error_email_exists))
                            }
                            else {
                                setError(getString(R.string.error_general))
                            }
                        }

                        // Otherwise just send the general error to the user
                        else -> {
                            setError(getString(R.string.error_general))
                        }
                    }
                }, this::failureAction)
            }
            catch (exception: Exception) {
                // The verify methods always build their exceptions with a message, so the forced
                // unwrap holds for them.
                setError(exception.message!!)
            }
        }

        // Hide the keyboard
        Utils.hideKeyboard(requireContext(), view)
    }

    // Executes in case of failure
    fun failureAction(exception: Exception) {

        // Check which error exactly
        if (exception is UnknownHostException) { // Network error
            // An UnknownHostException means the host could not be resolved, which is shown as a
            // network error.
            setError(getString(R.string.error_network))
        }
        else { // Generic error
            setError(getString(R.string.error_general))
        }
    }


    // === Verification ============================================================

    fun verifyEmailValid(){

        // The exception that must be thrown if invalid
        val exception = Exception(getString(R.string.fragment_register_error_email_invalid))

        // Verify the email is valid
        val parts = emailView!!.getValue().split("@")
        // Exactly one "@" with a non-empty local part is required.
        if(parts.size != 2 || parts[0].isEmpty()) {
            throw exception
        }
        else {
            // The domain needs at least one dot, and no empty label around any dot.
            val domainParts = parts[1].split(".")
            if(domainParts.size < 2) throw exception
            else {
                if(domainParts.any { it.isEmpty() }) throw exception
            }
        }
    }

    /**
     * Throws with a localized message that buttonAction shows as the error.
     */
    @Throws(Exception::class)
    fun verifyPasswordsEqual() {
        // Compares the values stored by the input callbacks, not the current text of the views.
        if(viewModel.password != viewModel.repeatPassword) {
            throw Exception(getString(R.string.fragment_register_error_passwords_not_equal))
        }
    }
}
