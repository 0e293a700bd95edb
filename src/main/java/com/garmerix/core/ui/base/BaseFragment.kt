/*
 * Base class for screens that inflate a given layout, attach to an activity-scoped view model and
 * manage common loading, error, menu and navigation views. onCreateView creates the view model,
 * inflates the layout and finds the optional progress and error views, and onViewCreated then
 * calls the setMenus hook. Subclasses such as ListFragmentBase extend onCreateView after calling
 * super, because root is only set there. While a fragment is resumed it is the static back-press
 * listener. All view references are cleared in onDestroyView, so helpers that use them quietly do
 * nothing when no view exists.
 */
package com.garmerix.core.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.garmerix.core.MainActivityBase
import com.garmerix.core.R
import com.garmerix.core.config.ConfigBase
import com.garmerix.core.controls.inputs.BaseInputView
import com.garmerix.core.interfaces.BackPressedInterface
import com.garmerix.core.viewmodels.BaseViewModel

abstract class BaseFragment (
    private val viewModelClass: Class<out ViewModel>,
    private val fragmentResource: Int,
) : Fragment(), BackPressedInterface {

    private var loadingView: View? = null
    private var errorView: TextView? = null
    /**
     * Set by onCreateView and reset to null in onDestroyView, so it is non-null only while the
     * view exists.
     */
    var root: View? = null
        private set
    lateinit var sharedViewModel: BaseViewModel
    private var menuProvider: MenuProvider? = null

    companion object {
        /**
         * Holds one listener for all instances: the fragment that resumed most recently, or null
         * after it pauses.
         */
        var backPressedListener: BackPressedInterface? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = requireActivity()
        // Scoped to the activity, so every fragment asking for the same class gets the same
        // instance. The class must extend BaseViewModel, or the cast throws.
        sharedViewModel = ViewModelProvider(activity)[viewModelClass] as BaseViewModel
        root = inflater.inflate(fragmentResource, container, false)
        loadingView = root?.findViewById(R.id.fragmentProgress)
        errorView = root?.findViewById(R.id.fragmentError)

        // The spinner starts hidden. It shows only when a subclass calls showLoading(true).
        showLoading(false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMenus()
    }

    override fun onPause() {
        BaseFragment.backPressedListener = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        BaseFragment.backPressedListener = this
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, for example while it is on the back stack, so stale
        // view references are dropped here.
        loadingView = null
        errorView = null
        root = null
    }

    /** The shared view model as the subclass's own type; the JVM name keeps it apart from the property's getter. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("getSharedViewModelAs")
    fun <T : BaseViewModel> getSharedViewModel(): T = sharedViewModel as T

    fun executeOnMainThread(action: () -> Unit) {
        // Nothing runs if the fragment has no activity. The isAdded check runs at execution time,
        // so the action is skipped if the fragment was removed after the call was queued.
        activity?.runOnUiThread {
            if (isAdded) {
                action()
            }
        }
    }

    fun navigateBack() {
        findNavController().popBackStack()
    }

    fun navigateToStart() {
        sharedViewModel.logOut()
        // Pops back to the graph's start destination and keeps that destination (inclusive =
        // false).
        findNavController().popBackStack(findNavController().graph.startDestinationId, false)
        showMessage(getString(R.string.error_forced_logout))
    }

    fun setError(error: String?) {
        executeOnMainThread {
            if (error.isNullOrBlank()) {
                errorView?.visibility = View.GONE
            } else {
                errorView?.text = error
                errorView?.visibility = View.VISIBLE
            }
            // Every setError call also hides the spinner, including a call that clears the error.
            showLoading(false)
        }
    }

    fun setTitle(title: String) {
        (requireActivity() as AppCompatActivity).supportActionBar?.title = title
    }

    fun showLoading(show: Boolean) {
        loadingView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showMessage(string: String) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show()
    }

    /**
     * The provider is tied to the view lifecycle and only active while resumed, so menus disappear
     * on pause and are removed with the view. It replaces the one this fragment registered before.
     */
    fun registerMenus (menuResourceIds: List<Int>, actions: Map<Int, () -> Unit>, clearMenu: Boolean) {
        menuProvider?.let { requireActivity().removeMenuProvider(it) }
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    // Removes items added by the activity or by earlier providers before this one
                    // inflates its own.
                    if (clearMenu) {
                        menu.clear()
                    }
                    menuResourceIds.forEach {
                        menuInflater.inflate(it, menu)
                    }
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    actions[menuItem.itemId]?.invoke()
                    // Returns true only for ids that have an action, so unhandled items go on to
                    // other handlers.
                    return actions.containsKey(menuItem.itemId)
                }
            }.also { menuProvider = it },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )
    }

    /**
     * Empty hook called from onViewCreated. Subclasses override it to call registerMenus or
     * setSideMenu.
     */
    open fun setMenus() {

    }

    fun setSideMenu(isLoggedIn: Boolean, isSeller: Boolean = false) {
        val menusList = arrayListOf<Int>()
        if (isLoggedIn) {
            menusList.add(R.menu.sidemenu_list_logged)
            if (isSeller) {
                menusList.add(R.menu.sidemenu_list_logged_seller)
            }
        }
        // The order is logged, seller, general, then debug. For example, isLoggedIn = true and
        // isSeller = false gives [sidemenu_list_logged, sidemenu_list], plus the debug menu when
        // ConfigBase.showDebugMenu() is true.
        menusList.add(R.menu.sidemenu_list)
        if (ConfigBase.showDebugMenu()) {
            menusList.add(R.menu.sidemenu_list_debug)
        }
        (activity as? MainActivityBase)?.setSideMenus(menusList)
    }

    fun validateAll(items: Collection<*>) : Boolean {
        // map validates every item before all checks the results, so each input runs its
        // validation even after an earlier failure. Every item must be a BaseInputView, or the
        // cast throws.
        return items.map { (it as BaseInputView).validateInput() }.all { value -> value }
    }
}
