/*
 * A base activity that inflates a shared layout holding a drawer, toolbar, side menu and
 * navigation host, then links the toolbar and side menu to the navigation controller. The view and
 * controller references are looked up once in onCreate, read by the other methods, and set to null
 * in onDestroy. Those other methods therefore only do something between onCreate and onDestroy.
 * The constructor flag picks whether the drawer starts unlocked or locked closed.
 */
package com.garmerix.core

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.navigation.NavigationView

open class MainActivityBase(private val enableSidemenu:Boolean = true) : AppCompatActivity() {

    var drawerView: DrawerLayout? = null
        private set
    private var toolbarView: Toolbar? = null
    var navigationController: NavController? = null
        private set
    private var appBarConfiguration: AppBarConfiguration? = null
    private var navigationView: NavigationView? = null
    private  var sidemenuHeaderTitleView:TextView? = null

    fun setAppBarConfiguration(appBarConfiguration: AppBarConfiguration?) {
        this.appBarConfiguration = appBarConfiguration
    }

    @CallSuper
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_main)

        drawerView = findViewById(R.id.drawerLayout)
        toolbarView = findViewById(R.id.toolbar)
        navigationController = findNavController(R.id.navHostFragment)
        navigationView = findViewById(R.id.sidemenu)
        navigationView?.run {
            if (headerCount > 0) {
                // The title view is looked up only when the side menu has a header, so with no
                // header both header title setters do nothing.
                sidemenuHeaderTitleView = this.getHeaderView(0)?.findViewById(R.id.sidemenuHeaderTitle)
            }
        }

        // This replaces appBarConfiguration, so a value passed to setAppBarConfiguration before
        // onCreate is not the one wired to the action bar.
        showSidemenu(enableSidemenu)
        // The support action bar must be set before the next call wires it to the navigation
        // controller.
        setSupportActionBar(toolbarView)
        navigationController?.run navController@{
            appBarConfiguration?.run {
                setupActionBarWithNavController(this@navController, this)
            }
            navigationView?.setupWithNavController(this)
        }
    }

    /**
     * Both branches make fragment_home the only top-level destination. Only the unlocked branch
     * links the drawer, so Up on that screen opens it. A later call updates navigate-up and the
     * lock mode, but it does not repeat the action bar setup.
     */
    open fun showSidemenu(show:Boolean) {
        if(show) {
            appBarConfiguration = AppBarConfiguration
                .Builder(R.id.fragment_home)
                .setOpenableLayout(drawerView)
                .setFallbackOnNavigateUpListener {
                    // When navigation cannot go up, this fallback reports the event as not
                    // handled.
                    return@setFallbackOnNavigateUpListener false
                }
                .build()
            drawerView?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            appBarConfiguration = AppBarConfiguration
                .Builder(R.id.fragment_home)
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener {
                    return@setFallbackOnNavigateUpListener false
                }
                .build()
            drawerView?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    /**
     * This uses the navigation controller and its configuration. If either one is null, the
     * activity's default Up handling runs instead.
     */
    override fun onSupportNavigateUp(): Boolean {
        navigationController?.run {
            appBarConfiguration?.run {
                return navigateUp(this)
            }
        }
        return super.onSupportNavigateUp()
    }

    @CallSuper
    public override fun onDestroy() {
        super.onDestroy()
        drawerView = null
        toolbarView = null
        navigationController = null
        navigationView = null
        appBarConfiguration = null
        sidemenuHeaderTitleView = null
    }

    /**
     * A null value hides the header title. Any other string is shown, even an empty one.
     */
    fun setSidemenuHeaderTitle(value: String?) {
        value?.run {
            sidemenuHeaderTitleView?.text = this
            sidemenuHeaderTitleView?.visibility = View.VISIBLE
        } ?: kotlin.run { sidemenuHeaderTitleView?.visibility = View.GONE
        }
    }

    /**
     * The current menu is cleared, then each resource is inflated in list order and merged into
     * it. An empty list leaves the menu empty.
     */
    fun setSideMenus(menus:ArrayList<Int>) {
        navigationView?.run {
            menu?.clear()
            for(menu in menus) {
                inflateMenu(menu)
            }
        }
    }
}
