/*
 * Jabi-specific home screen base that links the side-menu header and the login and logout actions
 * to the shared JabiViewModel. After the view is created, it observes the logged user and passes
 * MainActivity a formatted header title, or null when no user is logged in. Logout shows the
 * loading indicator and asks the client to log out. Then, on the main thread, it either clears the
 * session in the view model or shows an error, and it hides the loading indicator in every case.
 */
package com.garmerix.jabi.ui.home

import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModel

import com.garmerix.core.R.layout
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.ui.home.HomeFragmentBase
import com.garmerix.jabi.MainActivity
import com.garmerix.jabi.R.string
import com.garmerix.jabi.controls.dialogs.JabiLoginDialog
import com.garmerix.jabi.viewmodels.JabiViewModel

abstract class HomeFragment (
    viewModelClass: Class<out ViewModel>,
    fragmentResource: Int = layout.fragment_list,
): HomeFragmentBase(viewModelClass, fragmentResource) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedViewModel.loggedUser.observe(viewLifecycleOwner) {
            // For a logged-out user, it?.run returns null, so the header title is cleared instead
            // of formatted with a username.
            val menuHeaderTitle = it?.run { String.format(getString(string.sidemenu_header_title), username) }
            (requireActivity() as MainActivity).setSidemenuHeaderTitle(menuHeaderTitle)
        }
    }

    override fun initLoginDialog() {
        JabiLoginDialog(sharedViewModel as JabiViewModel, requireContext(),
            { loading -> showLoading(loading) }).showDialog(requireActivity())
    }

    override fun logOut() {
        showLoading(true)
        (sharedViewModel as JabiViewModel).client.logout(
            responseAction = { response ->
                executeOnMainThread {
                    // If the server answers but the response is not valid, the local session stays
                    // logged in and only an error message is shown.
                    if (GarmeRixParser.isValid(response))
                        (sharedViewModel as JabiViewModel).logOut()
                    else
                        showMessage(getString(string.menu_logout_error))

                    showLoading(false)
                }
            },
            failureAction = {
                executeOnMainThread {
                    showMessage(getString(string.menu_logout_error))
                    showLoading(false)
                }
            }
        )
    }
}
