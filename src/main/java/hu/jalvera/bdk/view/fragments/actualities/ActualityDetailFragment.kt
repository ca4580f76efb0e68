/*
 * Shows one news item chosen on the list screen: its image, its title and body rendered from HTML,
 * and a share button. It gets the activity-scoped ActualitiesViewModel, so
 * selectedActualityItemModel holds the item the list fragment selected. The observer is created in
 * onCreate, attached to the view lifecycle in onViewCreated and detached in onDestroyView.
 */
package hu.jalvera.bdk.view.fragments.actualities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.itemmodel.ActualityItemModel
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.ActualitiesViewModel
import kotlinx.android.synthetic.main.fragment_actuality_detail.view.*

class ActualityDetailFragment : BaseFragment() {

    private lateinit var viewModel: ActualitiesViewModel
    // Created once in initObserver, before any view exists; observe() relies on it already being
    // set.
    private lateinit var actualityItemModelObserver: Observer<ActualityItemModel>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ActualitiesViewModel::class.java)
        initObserver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       return container?.inflateFragment(R.layout.fragment_actuality_detail)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observe()
    }

    override fun onDestroyView() {
        // Detaches the observer from this view's lifecycle; the same observer is attached again
        // when a new view is created.
        viewModel.selectedActualityItemModel.removeObservers(viewLifecycleOwner)
        super.onDestroyView()
    }

    private fun initObserver(){
        actualityItemModelObserver = Observer {
            it?.let { actualityItemModel ->
                requireView().actualityImage?.setImageURI(actualityItemModel.imageUrl)
                // The overload that takes FROM_HTML_MODE_COMPACT exists only from API 24 (N);
                // older devices use the single-argument form, which is deprecated on newer ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    requireView().titleLabel?.text = Html.fromHtml(actualityItemModel.title, Html.FROM_HTML_MODE_COMPACT)
                    requireView().content?.text = Html.fromHtml(actualityItemModel.content, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    @Suppress("DEPRECATION")
                    requireView().titleLabel?.text = Html.fromHtml(actualityItemModel.title)
                    @Suppress("DEPRECATION")
                    requireView().content?.text = Html.fromHtml(actualityItemModel.content)
                }

                // Set again on every emission, so the share action always uses the item currently
                // shown.
                requireView().shareButton?.setOnClickListener {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, actualityItemModel.title)
                    sendIntent.putExtra(Intent.EXTRA_TEXT, actualityItemModel.link)
                    // Without a matching activity, startActivity would throw
                    // ActivityNotFoundException, so the chooser opens only when some app can take
                    // a plain-text send.
                    if (sendIntent.resolveActivity(requireActivity().packageManager) != null) {
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)))
                    }
                }
            }
        }
    }

    private fun observe(){
        viewModel.selectedActualityItemModel.observe(viewLifecycleOwner, actualityItemModelObserver)
    }
}
