/*
 * Abstract home screen that shows the logged-in user's name in the activity's side menu header and
 * runs login and logout through the shared JabiViewModel. When the view is created, it observes
 * loggedUser and passes MainActivity a formatted header title, or null when no user is set. Logout
 * turns on the loading state, calls the client's logout, and then, on the main thread, either
 * clears the session in the view model or shows an error. The loading state is turned off in both
 * outcomes.
 */
package com.garmerix.jabi.home

import android.os.Bundle
import android.view.View
import com.garmerix.core.R as CoreR
import com.garmerix.core.net.GarmeRixParser
import com.garmerix.core.ui.home.HomeFragmentBase
import com.garmerix.jabi.MainActivity
import com.garmerix.jabi.R
import com.garmerix.jabi.controls.dialogs.JabiLoginDialog
import com.garmerix.jabi.viewmodels.JabiViewModel

abstract class HomeFragment(
    viewModelClass: Class<out Base.ViewModelBase>,
    fragmentResource: Int = CoreR.layout.fragment_list
) : HomeFragmentBase(viewModelClass,fragmentResource) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner ties updates to the view's lifetime, so the header is
        // not updated after the view is destroyed.
        val loggedUser = sharedViewModel.loggedUser.observe(viewLifecycleOwner){
            var sidemenuTitle:String? = null
            if(it != null){
                sidemenuTitle = String.format(
                    getString(R.string.sidemenu_header_title), it.username)
            }
            (requireActivity() as MainActivity).setSidemenuHeaderTitle(sidemenuTitle)
        }


    }

    override fun initLoginDialog() {
        // showLoading is handed over as a callback, so the dialog can toggle this fragment's
        // loading state itself.
        val dialog = JabiLoginDialog(super.sharedViewModel as JabiViewModel, requireContext()){showLoading(it)}
        dialog.showDialog(requireActivity())
    }

    override fun logOut()
    {
        showLoading(true)
        (super.sharedViewModel as JabiViewModel).client.logout(
            { response ->
                executeOnMainThread {
                    // The session is cleared only when the parser accepts the response as valid;
                    // any other reply keeps the user logged in and reports the error.
                    if(GarmeRixParser.isValid(response)){
                        (super.sharedViewModel as JabiViewModel).logOut()
                    }else{
                        showMessage(getString(R.string.menu_logout_error))
                    }
                    showLoading(false)
                }
            },
            {
                // Both callbacks switch to the main thread before touching views.
                executeOnMainThread {
                    showMessage(getString(R.string.menu_logout_error))
                    showLoading(false)
                }
            }
        )

    }
}
