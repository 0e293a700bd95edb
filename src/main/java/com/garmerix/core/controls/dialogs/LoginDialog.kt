/*
 * Prompts for a username and password, prefilled from LocalStorage, and passes them to a login
 * call that a subclass supplies. The positive button saves both values, turns on the loading
 * indicator through loadingAction, and maps the outcome. HTTP 200 goes to parseResponse. A 401, a
 * 403, any other code, or an exception becomes a message for showNewLoginDialog. The neutral
 * button navigates to the reset-password destination.
 */
package com.garmerix.core.controls.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import com.garmerix.core.R
import com.garmerix.core.controls.inputs.EnterPasswordView
import com.garmerix.core.controls.inputs.EnterView
import com.garmerix.core.data.User
import com.garmerix.core.enums.StorageKey
import com.garmerix.core.storage.LocalStorage
import com.garmerix.core.viewmodels.BaseViewModel
import java.net.UnknownHostException
import okhttp3.Response

/**
 * context must be a FragmentActivity, because setLogged and setError cast it to run work on the UI
 * thread; when error is present, it is shown in errorView.
 */
abstract class LoginDialog(
    private val viewModel: BaseViewModel,
    private val context: Context,
    private val loadingAction: (Boolean) -> Unit,
    private val error: String?
): BaseDialog(R.layout.dialog_login) {

    private lateinit var usernameView: EnterView
    private lateinit var passwordView: EnterPasswordView
    private lateinit var errorView: TextView

    /**
     * These are updated only by the lambdas passed to the input views' init calls, and are read
     * when the positive button is pressed.
     */
    private var username = ""
    private var password = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        usernameView = root.findViewById(R.id.dialogLoginUsername)
        passwordView = root.findViewById(R.id.dialogLoginPassword)
        errorView = root.findViewById(R.id.dialogLoginError)

        val usernameHint = context.getString(R.string.dialog_login_username)
        usernameView.init(usernameHint, LocalStorage.get(context, StorageKey.USERNAME)) {
            username = it
        }
        passwordView.initPassword(defaultValue = LocalStorage.get(context, StorageKey.PASSWORD)) {
            password = it
        }

        error?.let {
            errorView.text = it
            errorView.visibility = View.VISIBLE
        } ?: run {
            errorView.visibility = View.GONE
        }

        builder.setPositiveButton(context.getString(R.string.dialog_login_ok)) { _, _ ->

            LocalStorage.set(context, StorageKey.USERNAME, username)
            LocalStorage.set(context, StorageKey.PASSWORD, password)

            showProgress(true)

            // The callbacks may arrive off the main thread, which is why setError and setLogged
            // post through runOnUiThread; parseResponse is called on whichever thread delivers the
            // response.
            login(username, password, { response ->
                when (response.code) {
                    401 -> {
                        setError(context.getString(R.string.dialog_login_error_auth))
                    }
                    403 -> {
                        setError(context.getString(R.string.dialog_login_error_activation))
                    }
                    200 -> {
                        parseResponse(response)
                    }
                    else -> {
                        setError(context.getString(R.string.error_general))
                    }
                }
            }) { exception ->
                if (exception is UnknownHostException) {
                    setError(context.getString(R.string.error_network))
                } else {
                    setError(context.getString(R.string.error_general))
                }
            }
        }

        builder.setNegativeButton(context.getString(R.string.dialog_login_cancel)) { _, _ -> }

        builder.setNeutralButton(context.getString(R.string.dialog_login_forgot)) { _, _ ->
            findNavController().navigate(R.id.action_to_ResetPassword)
        }

        return getAlert()
    }

    abstract fun login(
        username: String,
        password: String,
        onResponse: (Response) -> Unit,
        onError: (Exception) -> Unit
    )

    abstract fun showNewLoginDialog(message: String)

    abstract fun parseResponse(response: Response)

    /**
     * A null user is treated as a failed login with the general error; otherwise the view model
     * logs the user in and progress is hidden, both on the UI thread.
     */
    fun setLogged(user: User?) {
        user?.let {
            (context as FragmentActivity).runOnUiThread {
                viewModel.logIn(it)
                showProgress(false)
            }
        } ?: run {
            setError(context.getString(R.string.error_general))
        }
    }

    /**
     * Progress is hidden before the subclass is asked for a fresh login dialog, so the indicator
     * does not stay on behind the new prompt.
     */
    private fun setError(error: String) {
        (context as FragmentActivity).runOnUiThread {
            showProgress(false)
            showNewLoginDialog(error)
        }
    }

    fun showProgress(show: Boolean) {
        loadingAction(show)
    }

    override val title: String
        get() = context.getString(R.string.dialog_login_title)

}
