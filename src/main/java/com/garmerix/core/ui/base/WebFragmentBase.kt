/*
 * Inflates the subclass's layout and loads url into the WebView with id fragmentWebview. That
 * layout must contain this view, and url is read once each time the view is created.
 */
package com.garmerix.core.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.garmerix.core.R

/**
 * A screen whose WebView loads url.
 */
abstract class WebFragmentBase(private val fragmentResource: Int) : Fragment() {

    abstract val url: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(fragmentResource, container, false)
        root.findViewById<WebView>(R.id.fragmentWebview).loadUrl(url)
        return root
    }
}
