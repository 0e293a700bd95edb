/*
 * Holds the icon picked on the account screen until it is uploaded.
 */
package com.garmerix.jabi.ui.account

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel

class AccountViewModel : ViewModel() {
    var icon: Bitmap? = null
}
