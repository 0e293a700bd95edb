package com.garmerix.jabi

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Window
import androidx.core.os.BundleCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garmerix.core.enums.StorageKey
import com.garmerix.core.storage.LocalStorage
import jabi.stub.JabiRun
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Stores the credentials that SplashActivity logs in with at the next start. */
fun storeLogin(username: String, password: String) {
    LocalStorage.set(RuntimeEnvironment.getApplication(), StorageKey.USERNAME, username)
    LocalStorage.set(RuntimeEnvironment.getApplication(), StorageKey.PASSWORD, password)
}

/** The screen the navigation host shows. */
val MainActivity.screen: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.primaryNavigationFragment!!

/** Picks a toolbar menu entry as a user does. */
fun MainActivity.pickMenu(id: Int) {
    // Goes through the activity's own menu handler, as a toolbar tap does.
    onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))
}

/** Waits until the navigation host shows a screen of class [T]. */
inline fun <reified T : Fragment> JabiRun.waitScreen(activity: MainActivity): T =
    waitFor { activity.screen.takeIf { it is T && it.view != null } as T? }

/** Waits for a toast with [text]. */
fun JabiRun.waitToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }

/** The dialog shown last. */
val latestDialog get() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

/** The [key] entry of [bundle] after a trip through a Parcel, as saved state takes it. */
fun <T : Parcelable> parcelled(bundle: Bundle, key: String, type: Class<T>): T {
    val parcel = Parcel.obtain()
    try {
        parcel.writeBundle(bundle)
        // Rewinds before reading; without it, reading starts at the end of what was written.
        parcel.setDataPosition(0)
        // The class loader of [type] lets the Parcelable's own class be found when the bundle
        // unparcels.
        return BundleCompat.getParcelable(parcel.readBundle(type.classLoader)!!, key, type)!!
    } finally {
        // Returns the parcel to the pool even when reading fails.
        parcel.recycle()
    }
}
