/*
 * Shows a list of news items loaded from RSS feeds and lets the user refresh it, open an item's
 * detail screen or go to the report flow. It uses an activity-scoped ActualitiesViewModel, so the
 * detail screen works on the same instance in which this fragment records the selected item.
 * Observers are built once in onCreate, attached to the view lifecycle in onViewCreated and
 * detached in onDestroyView. Data arrives in two steps: an emitted list of feed URLs triggers one
 * getRssFeed call per URL, and the emitted item models then replace the list's adapter.
 */
package hu.jalvera.bdk.view.fragments.actualities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import hu.jalvera.bdk.R
import hu.jalvera.bdk.enums.analytics.EventName
import hu.jalvera.bdk.enums.analytics.PropertyName
import hu.jalvera.bdk.enums.analytics.PropertyValue
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.logEvent
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.itemmodel.ActualityItemModel
import hu.jalvera.bdk.view.adapters.ActualitiesAdapter
import hu.jalvera.bdk.view.decoration.BottomDividerAccentItemDecoration
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.ActualitiesViewModel
import kotlinx.android.synthetic.main.fragment_actualities.view.*

class ActualitiesFragment : BaseFragment() {

    // Scoped to the activity, so every fragment that asks the activity's ViewModelProvider for
    // this class gets the same instance, and its state outlives navigation between them.
    private lateinit var viewModel: ActualitiesViewModel

    // Created once per fragment instance in initObservers and reused each time the view is
    // recreated; they must be assigned before observe() runs, or the lateinit access throws.
    private lateinit var actualityItemModelsObserver: Observer<ArrayList<ActualityItemModel>>
    private lateinit var usersFeedUrlsObserver: Observer<ArrayList<String>?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initObservers, whose lambdas call methods on viewModel.
        viewModel = ViewModelProvider(requireActivity()).get(ActualitiesViewModel::class.java)
        initObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_actualities)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setOnClickListeners()
        // Pull-to-refresh reloads the data; the refresh spinner is stopped in
        // actualityItemModelsObserver once items arrive.
        requireView().actualitiesSwipeRefreshLayout?.apply {
            setOnRefreshListener {
                viewModel.loadInitData()
            }
        }
        requireView().recyclerViewActualities?.addItemDecoration(BottomDividerAccentItemDecoration())
        observe()
    }

    override fun onDestroyView() {
        // Detaches both observers from this view's lifecycle; the same observer objects are
        // attached again in the next onViewCreated.
        viewModel.actualityItemModelsLiveData.removeObservers(viewLifecycleOwner)
        viewModel.usersThemeUrlsLiveData.removeObservers(viewLifecycleOwner)
        super.onDestroyView()
    }

    private fun setOnClickListeners(){
        requireView().actualitiesLabel?.setOnClickListener {
            // The progress bar shown here is hidden again by actualityItemModelsObserver when the
            // reloaded items are emitted.
            requireView().progressBar?.visible()
            viewModel.loadInitData()
            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.ACTUALITIES,
                PropertyName.SCREEN to PropertyValue.ACTUALITIES
            )
        }

        requireView().reportButton?.setOnClickListener {
            navController.navigate(R.id.action_actualitiesFragment_to_typeSelectorFragment)
            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.REPORT,
                PropertyName.SCREEN to PropertyValue.ACTUALITIES
            )
        }
    }

    private fun initObservers() {
        // A null list is ignored; with three URLs, getRssFeed is called three times, once per URL
        // in list order.
        usersFeedUrlsObserver = Observer {
            it?.let { feedUrls ->
                for (feedUrl in feedUrls) {
                    viewModel.getRssFeed(feedUrl)
                }
            }
        }

        actualityItemModelsObserver = Observer {
            it?.let { actualityItemModels ->
                requireView().actualitiesSwipeRefreshLayout?.isRefreshing = false
                requireView().progressBar?.gone()
                requireView().recyclerViewActualities?.apply {
                    // A new adapter is built on every emission rather than updating the old one.
                    // Its click handler stores the tapped position in the shared view model before
                    // navigating, so the detail screen can read the selection.
                    val actualitiesAdapter = ActualitiesAdapter(actualityItemModels)
                    actualitiesAdapter.onItemSelectedListener = { position, _ ->
                        viewModel.setSelectedRssFeed(position)
                        navController.navigate(R.id.action_actualitiesFragment_to_actualityDetailFragment)
                    }
                    adapter = actualitiesAdapter
                }
            }
        }
    }

    private fun observe() {
        viewModel.usersThemeUrlsLiveData.observe(
            viewLifecycleOwner,
            usersFeedUrlsObserver
        )
        viewModel.actualityItemModelsLiveData.observe(
            viewLifecycleOwner,
            actualityItemModelsObserver
        )
    }
}
