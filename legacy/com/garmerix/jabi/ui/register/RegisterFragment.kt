/*
 * Drives a sign-up screen. It inflates the layout through view binding and keeps the entry fields
 * in nullable fields. On the action button it checks the terms box, validates the input locally,
 * then hands email, username and password to the shared client's register call. The client reports
 * back through responseAction or failureAction, which show either a confirmation dialog that pops
 * the back stack or a message in the error text. Field contents are copied into a
 * RegisterViewModel on pause and written back on resume, and onDestroy clears that model and nulls
 * every nullable view field.
 */
package com.garmerix.jabi.ui.register

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.CheckView
import com.garmerix.jabi.controls.EntryText
import com.garmerix.jabi.controls.dialogs.WarningDialog
import com.garmerix.jabi.databinding.FragmentRegisterBinding
import com.garmerix.jabi.enums.DialogWarningType
import com.garmerix.jabi.viewmodels.SharedViewModel
import java.net.UnknownHostException
import okhttp3.Response

class RegisterFragment : Fragment() {

    /**
     * Scoped to the hosting activity. Its jabiClient value must be non-null by the time the button
     * is pressed, because buttonAction dereferences it with !!.
     */
    private val sharedViewModel: SharedViewModel by activityViewModels()

    private lateinit var binding: FragmentRegisterBinding
    private var root: View? = null
    private var usernameView: EntryText? = null
    private var emailView: EntryText? = null
    private var passwordView: EntryText? = null
    private var repeatPasswordView: EntryText? = null
    private var showPasswordView: CheckView? = null
    private var termsAndConditionsLayout: RelativeLayout? = null
    private var termsAndConditionsView: CheckView? = null
    private var termsAndConditionsButton: ImageView? = null
    private var errorText: TextView? = null
    private var progressView: ProgressBar? = null
    private var actionButton: Button? = null
    /**
     * Holds the four field values across pause and resume. It is created in onCreateView and
     * released in onDestroy.
     */
    private var viewModel: RegisterViewModel? = null

    protected fun getUsernameView(): EntryText? {
        return usernameView
    }

    protected fun setUsernameView(usernameView: EntryText?) {
        this.usernameView = usernameView
    }

    protected fun getEmailView(): EntryText? {
        return emailView
    }

    protected fun setEmailView(emailView: EntryText?) {
        this.emailView = emailView
    }

    protected fun getPasswordView(): EntryText? {
        return passwordView
    }

    protected fun setPasswordView(passwordView: EntryText?) {
        this.passwordView = passwordView
    }

    protected fun getRepeatPasswordView(): EntryText? {
        return repeatPasswordView
    }

    protected fun setRepeatPasswordView(repeatPasswordView: EntryText?) {
        this.repeatPasswordView = repeatPasswordView
    }

    protected fun getShowPasswordView(): CheckView? {
        return showPasswordView
    }

    protected fun setShowPasswordView(showPasswordView: CheckView?) {
        this.showPasswordView = showPasswordView
    }

    protected fun getTermsAndConditionsLayout(): RelativeLayout? {
        return termsAndConditionsLayout
    }

    protected fun setTermsAndConditionsLayout(termsAndConditionsLayout: RelativeLayout?) {
        this.termsAndConditionsLayout = termsAndConditionsLayout
    }

    protected fun getErrorText(): TextView? {
        return errorText
    }

    protected fun setErrorText(errorText: TextView?) {
        this.errorText = errorText
    }

    protected fun getActionButton(): Button? {
        return actionButton
    }

    protected fun setActionButton(actionButton: Button?) {
        this.actionButton = actionButton
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentRegisterBinding.inflate(layoutInflater)
        root = binding.getRoot()
        usernameView = binding.username
        emailView = binding.email
        passwordView = binding.password
        repeatPasswordView = binding.repeatPassword
        showPasswordView = binding.showPassword
        termsAndConditionsLayout = binding.termsAndConditions
        termsAndConditionsView = binding.termsAndConditionsCheck
        termsAndConditionsButton = binding.termsAndConditionsButton
        errorText = binding.error.root
        progressView = binding.progress
        actionButton = binding.action

        viewModel = RegisterViewModel()

        usernameView!!.init(getString(R.string.register_username), true)
        emailView!!.init(getString(R.string.register_email), true)
        passwordView!!.init(
            getString(R.string.register_password),
            true, true
        )
        repeatPasswordView!!.init(
            getString(R.string.register_repeat_password),
            true, true
        )
        // Checking the box turns password mode off on both password fields, and unchecking turns
        // it back on, so the two fields always match.
        showPasswordView!!.setOnCheckedChangeListener { buttonView, isChecked ->
            passwordView!!.setUsePassword(!isChecked)
            repeatPasswordView!!.setUsePassword(!isChecked)
        }
        termsAndConditionsButton!!.setOnClickListener {
            findNavController().navigate(
                R.id.action_RegisterFragment_to_TermsAndConditionsFragment,
                null
            )
        }
        // Error text and progress bar start hidden. setError and the 200 branch of responseAction
        // are what change them later.
        errorText!!.visibility = View.GONE
        progressView!!.visibility = View.GONE
        setActionButtonText()
        actionButton!!.setOnClickListener {
            // The terms checkbox is enforced only while its layout is not GONE. If the layout is
            // hidden, an unchecked box does not block registration.
            if (!termsAndConditionsView!!.isChecked && termsAndConditionsLayout!!.visibility != View.GONE) {
                val errorString: String =
                    getString(R.string.register_error_terms_and_conditions)
                setError(errorString)
                return@setOnClickListener
            }
            buttonAction()
        }
        return root!!
    }

    override fun onPause() {
        super.onPause()
        // Snapshots what the user typed, because onResume writes the model's values back over
        // every field.
        viewModel!!.saveViewModel(
            usernameView!!.getValue(),
            emailView!!.getValue(),
            passwordView!!.getValue(),
            repeatPasswordView!!.getValue()
        )
    }

    override fun onResume() {
        super.onResume()
        usernameView!!.setValue(viewModel!!.username)
        emailView!!.setValue(viewModel!!.email)
        passwordView!!.setValue(viewModel!!.password)
        repeatPasswordView!!.setValue(viewModel!!.repeatPassword)
    }

    /**
     * The model is cleared before the reference is dropped. The view fields are then nulled so the
     * fragment keeps no views after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel!!.clearViewModel()
        viewModel = null
        root = null
        usernameView = null
        emailView = null
        passwordView = null
        repeatPasswordView = null
        showPasswordView = null
        termsAndConditionsLayout = null
        termsAndConditionsView = null
        termsAndConditionsButton = null
        errorText = null
        progressView = null
        actionButton = null
    }

    protected open fun setActionButtonText() {
        actionButton!!.setText(getString(R.string.register_button))
    }

    /**
     * Checks run in order and stop at the first exception, so only one message is shown. Empty
     * fields are checked in screen order, then the email format, then whether the passwords match.
     * The progress bar appears only after all local checks pass, and hideKeyboard runs whether
     * validation passed or failed.
     */
    protected open fun buttonAction() {
        try {
            verifyFieldEmpty(usernameView!!)
            verifyFieldEmpty(emailView!!)
            verifyFieldEmpty(passwordView!!)
            verifyFieldEmpty(repeatPasswordView!!)
            verifyEmailValid()
            verifyPasswordsEqual()
            progressView!!.visibility = View.VISIBLE
            // Arguments go in the order email, username, password, which differs from the screen
            // order. The outcome arrives later through the two method-reference callbacks.
            sharedViewModel.jabiClient.value!!.register(
                emailView!!.getValue(),
                usernameView!!.getValue(),
                passwordView!!.getValue(),
                this::responseAction,
                this::failureAction
            )
        } catch (e: Exception) {
            setError(e.message!!)
        }
        hideKeyboard()
    }

    @Throws(Exception::class)
    protected fun verifyFieldEmpty(field: EntryText) {
        // register_error_empty is used as a format string that receives the field's label, so the
        // message names the empty field.
        if (field.getValue().isEmpty()) {
            val error = String.format(
                getString(R.string.register_error_empty),
                field.getLabel()
            )
            throw Exception(error)
        }
    }

    @Throws(Exception::class)
    protected fun verifyEmailValid() {
        val emailSplit: List<String> = emailView!!.getValue().split("@")
        val errorMsg: String =
            getString(R.string.register_error_email_not_valid)
        if (emailSplit.size != 2) {
            throw Exception(errorMsg)
        }
        if (emailSplit[0].isEmpty()) {
            throw Exception(errorMsg)
        }
        val dotSplit = emailSplit[1].split(".")
        if (dotSplit.size != 2) {
            throw Exception(errorMsg)
        }
        if (dotSplit[0].isEmpty()) {
            throw Exception(errorMsg)
        }
        if (dotSplit[1].isEmpty()) {
            throw Exception(errorMsg)
        }
    }

    @Throws(Exception::class)
    protected fun verifyPasswordsEqual() {
        val password: String = passwordView!!.getValue()
        val repeatPassword: String = repeatPasswordView!!.getValue()
        // Plain string equality, so the comparison is exact and case-sensitive.
        if (password != repeatPassword) {
            throw Exception(getString(R.string.register_error_passwords_not_equal))
        }
    }

    protected fun setError(error: String) {
        // requireContext throws if the fragment is detached, and the cast assumes the host context
        // is an Activity. Posting through runOnUiThread lets this be called from the register
        // callbacks as well as from the click handler. Every error path also hides the progress
        // bar.
        this.requireContext().let {
            (it as Activity).runOnUiThread {
                progressView!!.visibility = View.GONE
                errorText!!.text = error
                errorText!!.visibility = View.VISIBLE
            }
        }
    }

    protected fun failureAction(exception: Exception) {
        // An UnknownHostException, for example when the host name cannot be resolved offline, gets
        // the network message. Every other exception gets the general message.
        if (exception is UnknownHostException) {
            setError(getString(R.string.error_network))
        } else {
            setError(getString(R.string.error_general))
        }
    }

    internal fun responseAction(response: Response) {
        // Only 200 counts as success. 422 means the entry already exists, and any other code, for
        // example 500, shows the general error.
        when (response.code) {
            200 -> {
                this.requireContext().let {
                    (it as Activity).runOnUiThread {
                        progressView!!.visibility = View.GONE
                        val warningDialog =
                            WarningDialog(
                                this::navigateBack,
                                DialogWarningType.SIGNUP_OK
                            )
                        // The dialog is shown on the host activity's supportFragmentManager and is
                        // given navigateBack as its callback.
                        warningDialog.show((context as FragmentActivity).supportFragmentManager, null)
                    }
                }
            }
            422 -> {
                setError(
                    getString(R.string.register_error_entry_already_exists)
                )
            }
            else -> {
                setError(getString(R.string.error_general))
            }
        }
    }

    private fun navigateBack() {
        // Pops this fragment off the navigation back stack, which returns the user to the previous
        // destination.
        findNavController().popBackStack()
    }

    private fun hideKeyboard() {
        val imm =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // If the view is already gone, view?.windowToken yields null. The 0 passes no extra hide
        // flags.
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }
}
