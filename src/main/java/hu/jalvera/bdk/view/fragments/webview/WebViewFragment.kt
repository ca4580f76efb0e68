/*
 * Inflates a layout whose root is a WebView and loads the terms page of the portal into it.
 */
package hu.jalvera.bdk.view.fragments.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.repository.network.interceptor.OriginInterceptor
import hu.jalvera.bdk.view.fragments.BaseFragment

/**
 * Shows the terms of use (EULA) page of the portal.
 */
class WebViewFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_web_view)
    }

    /**
     * The root view is cast to WebView. The URL from the resources passes through
     * OriginInterceptor.redirect, so when the bdk.origin property is set the page comes from that
     * origin, with the same path.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as WebView).loadUrl(OriginInterceptor.redirect(getString(R.string.eula_url)))
    }
}
