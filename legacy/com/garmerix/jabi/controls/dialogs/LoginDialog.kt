/*
 * A login prompt built on BaseDialog's login layout. It is pre-filled with a username and password
 * and can show an error message. The positive button saves both entries to LocalStorage and passes
 * them to the shared client's login, with responseAction and failureAction as callbacks. Each
 * outcome is posted with runOnUiThread. On success the parsed user goes to the view model. On
 * failure a new LoginDialog opens with the typed values and an error text, because the button has
 * already dismissed this alert.
 */
package com.garmerix.jabi.controls.dialogs

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.CheckView
import com.garmerix.jabi.controls.EntryText
import com.garmerix.jabi.data.User
import com.garmerix.jabi.net.JabiParser
import com.garmerix.jabi.storage.LocalStorage
import com.garmerix.jabi.viewmodels.SharedViewModel
import java.net.UnknownHostException
import okhttp3.Response
import android.os.Bundle
import android.app.Dialog

/**
 * _context must be a FragmentActivity, because setError and setLogged cast it to Activity and
 * FragmentActivity.
 */
class LoginDialog(
    private val _context: Context,
    private val sharedViewModel: SharedViewModel,
    private val username: String,
    private val password: String,
    private val error: String? = null)
    : BaseDialog(null, true) {

    private lateinit var errorText: TextView
    private lateinit var usernameView: EntryText
    private lateinit var passwordView: EntryText
    private lateinit var showPasswordView: CheckView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        errorText = root.findViewById(R.id.error)
        usernameView = root.findViewById(R.id.username)
        passwordView = root.findViewById(R.id.password)
        showPasswordView = root.findViewById(R.id.show_password)
        if (error != null) {
            errorText.visibility = View.VISIBLE
            errorText.text = error
        }
        else errorText.visibility = View.GONE
        // The third argument, true, puts each label above its value; the password field also
        // starts masked.
        usernameView.init(getString(R.string.dialog_login_username), username, true)
        passwordView.init(getString(R.string.dialog_login_password), password,
            true, true)
        // Checking the box turns masking off, and unchecking it turns masking back on.
        showPasswordView.setOnCheckedChangeListener { _, isChecked ->
            passwordView.setUsePassword(!isChecked)
        }

        builder.setPositiveButton(getString(R.string.dialog_login_ok)) {_,_ ->
            LocalStorage.setUsername(usernameView.getValue(), _context)
            LocalStorage.setPassword(passwordView.getValue(), _context)
            // jabiClient must already hold a client, or the !! throws inside the click handler.
            sharedViewModel.jabiClient.value!!.login(
                usernameView.getValue(),
                passwordView.getValue(),
                ::responseAction,
                ::failureAction)
        }
        // The neutral and negative buttons only dismiss the dialog.
        builder.setNeutralButton(getString(R.string.dialog_login_forgot)) {_,_ -> }
        builder.setNegativeButton(getString(R.string.dialog_login_cancel)) {_,_ -> }

        return getAlert()
    }

    override fun getTitle(): String {
        return getString(R.string.dialog_login_title)
    }

    private fun responseAction(response: Response) {
        // For example, 401 shows the authentication error, 403 shows the activation error, and any
        // other code such as 500 shows the general error.
        when (response.code) {
            // If a 200 body parses to a null user, setLogged still shows the general error.
            200 -> setLogged(JabiParser.getUser(response, _context))
            401 -> {
                setError(_context.getString(R.string.dialog_login_error_auth))
            }
            403 -> {
                setError(_context.getString(R.string.dialog_login_error_activation))
            }
            else -> {
                setError(_context.getString(R.string.error_general))
            }
        }
    }

    private fun failureAction(exception: Exception) {
        // Only an unresolved host counts as a network error; every other exception gets the
        // general message.
        if (exception is UnknownHostException) {
            setError(_context.getString(R.string.error_network))
        }
        else {
            setError(_context.getString(R.string.error_general))
        }
    }

    /**
     * Reads this dialog's fields, so the new dialog keeps what the user typed and adds the error.
     */
    private fun setError(error: String) {
        (_context as Activity).runOnUiThread {
            LoginDialog(
                _context,
                sharedViewModel,
                usernameView.getValue(),
                passwordView.getValue(),
                error)
                .show((_context as FragmentActivity).supportFragmentManager, null)
        }
    }

    private fun setLogged(user: User?) {
        if (user != null)
            (_context as Activity).runOnUiThread {
                sharedViewModel.logIn(user)
            }
        else setError(_context.getString(R.string.error_general))
    }
}
