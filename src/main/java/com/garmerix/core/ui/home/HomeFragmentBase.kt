package com.garmerix.core.ui.home

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.navigation.fragment.findNavController
import com.garmerix.core.R
import com.garmerix.core.controls.dialogs.BaseDialog
import com.garmerix.core.controls.dialogs.InitDialog
import com.garmerix.core.enums.InitResponse
import com.garmerix.core.ui.base.ListFragmentBase

// ==============================================================================
//
// === HomeFragmentBase =========================================================
//
// Base Fragment for home - adds menu and verifies Init response

abstract class HomeFragmentBase(viewModelClass: Class<out ViewModel>, fragmentResource: Int) :
    ListFragmentBase(viewModelClass, fragmentResource) {

    // === Initialization ===========================================================

    //  OVERRIDES
    override fun setMenus() {

        // Observing with the view lifecycle owner ends the observer when the view is destroyed, so
        // menus are rebuilt for each new view and on every login or logout change.
        sharedViewModel.loggedUser.observe(viewLifecycleOwner) {

            // If the user is logged in
            if(sharedViewModel.isUserLoggedIn) {

                // Set the side menu
                setSideMenu(true, sharedViewModel.loggedUser.value?.isSeller == true)

                // Set the menu
                registerMenus(listOf(R.menu.menu_logout),
                    mutableMapOf(Pair(R.id.menu_logout) { logOut() }),
                    true)
            }
            else {
                // If the user is not logged in, set the side menu without seller options
                setSideMenu(false)

                // Set the login menu
                val menusToAssign = mutableMapOf(Pair(R.id.menu_login) { initLoginDialog() })
                // The register entry is added beside login so both items from the login menu
                // resource get a handler.
                menusToAssign[R.id.menu_register] = { findNavController().navigate(R.id.action_to_Register) }
                registerMenus(listOf(R.menu.menu_login),
                    menusToAssign,
                    true)
            }
        }
    }

    /**
     * When init did not return OK the base setup is skipped entirely, so lists and menus are never
     * set up and only the init dialog is shown.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // If initialization passed, load the fragment
        if(sharedViewModel.initResponse == InitResponse.OK) {
            // The base view setup runs only when initialization returned OK.
            super.onViewCreated(view, savedInstanceState)
        }
        else { // If it did not, show the corresponding dialog
            val dialog: BaseDialog = InitDialog(sharedViewModel.initResponse)
            dialog.showDialog(requireActivity())
        }
    }


    // === Abstract methods =========================================================

    // Method to clear the data from the logout
    abstract fun logOut()

    // Method to initiate the login dialog
    abstract fun initLoginDialog()
}
