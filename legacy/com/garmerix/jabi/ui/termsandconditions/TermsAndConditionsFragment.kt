package com.garmerix.jabi.ui.termsandconditions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.garmerix.jabi.databinding.FragmentTermsAndConditionsBinding

class TermsAndConditionsFragment : Fragment() {

    private var binding: FragmentTermsAndConditionsBinding? = null
    private var root: View? = null
    private var webView: WebView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is inflated here on each view creation, so it is only valid between this
        // call and the view's destruction.
        binding = FragmentTermsAndConditionsBinding.inflate(layoutInflater)
        root = binding!!.root
        webView = binding!!.webview
        // The page loads on every view creation, not once per fragment instance.
        webView!!.loadUrl("https://vendor.example/app/terms_and_conditions/")
        return root!!
    }

    /**
     * References are dropped with the view, so a fragment on the back stack holds none.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        root = null
        webView = null
    }
}
