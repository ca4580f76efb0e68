/*
 * Runs the first report step, where the user picks an event type from a grid that is stored
 * through TypeSelectorViewModel, then moves on to later report screens. The user moves on either
 * with the next button or by tapping a position on the pager indicator. onCreate gets the view
 * model and builds the observer before any view exists. onViewCreated then wires the button, the
 * grid adapter and the indicator, and starts observing. Every move forward is gated by
 * viewModel.isNecessaryDataProvided and logged to Firebase Analytics, and picking the IDLH type
 * also opens the phone dialer.
 */
package hu.jalvera.bdk.view.fragments.report

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.R
import hu.jalvera.bdk.enums.ReportScreenType
import hu.jalvera.bdk.enums.analytics.EventName
import hu.jalvera.bdk.enums.analytics.PropertyName
import hu.jalvera.bdk.enums.analytics.PropertyValue
import hu.jalvera.bdk.extension.logEvent
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.repository.model.enumeration.EventType
import hu.jalvera.bdk.view.adapters.EventTypeAdapter
import hu.jalvera.bdk.view.custom.PagerIndicatorView
import hu.jalvera.bdk.view.decoration.GridSpaceItemDecoration
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.report.TypeSelectorViewModel

/**
 * Első report screen, event type választás
 *
 */
class TypeSelectorFragment : BaseFragment() {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so the report data survives
     * configuration changes of the fragment.
     */
    private lateinit var viewModel: TypeSelectorViewModel
    /**
     * Created once in onCreate and registered again for each new view in observe, so initObserver
     * must run before observe.
     */
    private lateinit var currentReportItemObserver: Observer<ReportUploadData?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(TypeSelectorViewModel::class.java)
        initObserver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        container?.inflateFragment(R.layout.fragment_type_selector)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView?>(R.id.nextToTakePhotoButton)?.setOnClickListener {
            // Passes the TAKE_PHOTO screen index, the same kind of value the indicator callback
            // passes as its position.
            if (viewModel.isNecessaryDataProvided(ReportScreenType.TAKE_PHOTO.reportScreenType)) {
                navController.navigate(R.id.action_typeSelectorFragment_to_takePhotoFragment)
            } else {
                showError(R.string.missing_data)
            }
            // The click is logged whether or not the navigation happened.
            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.NEXT,
                PropertyName.SCREEN to PropertyValue.TYPE_SELECTOR
            )
        }

        // The observer looks up the adapter and casts it to EventTypeAdapter, silently skipping
        // when it is absent, so the adapter is set here before observe registers it.
        initEventTypeViews()
        initPageIndicator()
        observe()
    }

    /**
     * PagerIndicator init, bekötés
     *
     */
    private fun initPageIndicator() {
        // attach(5) gives five positions, and the callback receives the tapped index, which the
        // when below handles as 0 to 4.
        requireView().findViewById<PagerIndicatorView?>(R.id.pageIndicatorView)
            ?.attach(5) { position ->
                if (viewModel.isNecessaryDataProvided(position)) {
                    // Position 0 is this screen, so it only logs, while 1 to 4 navigate to photo,
                    // location, comment and summary.
                    when (position) {
                        0 -> firebaseAnalytics.logEvent(
                            EventName.BUTTON_CLICKED,
                            PropertyName.BUTTON to PropertyValue.ONE,
                            PropertyName.SCREEN to PropertyValue.TYPE_SELECTOR
                        )
                        1 -> {
                            navController.navigate(R.id.action_typeSelectorFragment_to_takePhotoFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.TWO,
                                PropertyName.SCREEN to PropertyValue.TYPE_SELECTOR
                            )
                        }
                        2 -> {
                            navController.navigate(R.id.action_typeSelectorFragment_to_locationModeFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.THREE,
                                PropertyName.SCREEN to PropertyValue.TYPE_SELECTOR
                            )
                        }
                        3 -> {
                            navController.navigate(R.id.action_typeSelectorFragment_to_addCommentFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.FOUR,
                                PropertyName.SCREEN to PropertyValue.TYPE_SELECTOR
                            )
                        }
                        4 -> {
                            navController.navigate(R.id.action_typeSelectorFragment_to_summaryFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.FIVE,
                                PropertyName.SCREEN to PropertyValue.TYPE_SELECTOR
                            )
                        }
                    }
                } else {
                    showError(R.string.missing_data)
                }
            }
        // Marks position 0 as active, matching this screen.
        requireView().findViewById<PagerIndicatorView?>(R.id.pageIndicatorView)?.active = 0
    }

    /**
     * Event type gombok féle init
     *
     */
    private fun initEventTypeViews() {
        // A missing RecyclerView turns both this step and the adapter setup into no-ops.
        requireView().findViewById<RecyclerView?>(R.id.eventTypeRecyclerView)
            ?.addItemDecoration(GridSpaceItemDecoration())

        requireView().findViewById<RecyclerView?>(R.id.eventTypeRecyclerView)?.apply {
            // The selection listener ignores its first argument and uses only the item's
            // eventType.
            adapter = EventTypeAdapter(viewModel.getEventTypeItemModels()).apply {
                onItemSelectedListener = { _, item ->
                    viewModel.setEventType(item.eventType)
                    if (item.eventType == EventType.IDLH) {
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call, so no call permission is needed.
                        val callIntent = Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse(getString(R.string.emergency_phone_number_uri))
                        )
                        // resolveActivity is null when no app can handle the dial intent, and
                        // startActivity would then throw ActivityNotFoundException.
                        if (callIntent.resolveActivity(requireContext().packageManager) != null) {
                            startActivity(callIntent)
                        } else {
                            showError(getString(R.string.call_error))
                        }
                        // Logged only for IDLH, after the dial attempt.
                        firebaseAnalytics.logEvent(
                            EventName.ITEM_SELECTED,
                            PropertyName.ITEM to PropertyValue.IDLH,
                            PropertyName.SCREEN to PropertyValue.TYPE_SELECTOR
                        )
                    }
                }
            }
        }
    }

    private fun initObserver() {
        // Maps the stored eventTypeId back to an EventType and highlights it in the adapter, so a
        // restored view shows the earlier choice; null data or a null id leaves the selection
        // unchanged.
        currentReportItemObserver = Observer { reportItem ->
            reportItem?.eventTypeId?.let { eventTypeId ->
                (requireView().findViewById<RecyclerView?>(R.id.eventTypeRecyclerView)?.adapter as? EventTypeAdapter)
                    ?.setSelectedEventType(EventType.getEventType(eventTypeId))
            }
        }
    }

    private fun observe() {
        // Bound to viewLifecycleOwner, so the registration ends when the view is destroyed and a
        // recreated view does not stack duplicate observers.
        viewModel.reportUploadDataLiveData.observe(viewLifecycleOwner, currentReportItemObserver)
    }

}
