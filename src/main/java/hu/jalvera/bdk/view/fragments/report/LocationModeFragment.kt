/*
 * Runs the location step of a five-step report flow. It shows the address from the view model's
 * report data, opens location selection or the map, moves back to the photo step or on to the
 * comment step, and logs every tap to analytics. The view model and both observers are created in
 * onCreate, before any view exists. They are attached to viewLifecycleOwner in onViewCreated,
 * after the click listeners and page indicator are set up. Forward moves are gated by
 * isNecessaryDataProvided, and the online state decides whether the map button does anything.
 */
package hu.jalvera.bdk.view.fragments.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import hu.jalvera.bdk.R
import hu.jalvera.bdk.enums.ReportScreenType
import hu.jalvera.bdk.enums.analytics.EventName
import hu.jalvera.bdk.enums.analytics.PropertyName
import hu.jalvera.bdk.enums.analytics.PropertyValue
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.logEvent
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.visibleOrGone
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.view.custom.PagerIndicatorView
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.report.LocationModeViewModel

class LocationModeFragment : BaseFragment() {
    private lateinit var viewModel: LocationModeViewModel
    /**
     * Both observers are built once per fragment instance and reused for every view the fragment
     * later creates, since observe() attaches them again in each onViewCreated.
     */
    private lateinit var currentReportItemObserver: Observer<ReportUploadData>
    private lateinit var onlineStateObserver: Observer<Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so it survives configuration changes and is cleared only when
        // the fragment itself is destroyed.
        viewModel = ViewModelProvider(this).get(LocationModeViewModel::class.java)
        initObservers()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When container is null this returns null, so the fragment has no view and onViewCreated
        // is never called.
        return container?.inflateFragment(R.layout.fragment_location_mode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setOnClickListeners()
        initIndicatorDots()
        observe()
    }

    private fun setOnClickListeners() {
        // Views are looked up as nullable types with safe calls, so a missing id in the layout
        // silently leaves that control without a listener.
        requireView().findViewById<TextView?>(R.id.locationButton)?.setOnClickListener {
            navController.navigate(R.id.action_locationModeFragment_to_selectLocationFragment)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.SELECT_LOCATION,
                PropertyName.SCREEN to PropertyValue.LOCATION_MODE
            )
        }

        requireView().findViewById<ImageView?>(R.id.backToTakePhotoButton)?.setOnClickListener {
            navController.navigate(R.id.action_locationModeFragment_to_takePhotoFragment)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.BACK,
                PropertyName.SCREEN to PropertyValue.LOCATION_MODE
            )
        }

        requireView().findViewById<ImageView?>(R.id.nextToAddCommentButton)
            ?.setOnClickListener {
                // Passes the comment screen's index to the same check the indicator dots use; the
                // analytics event below is logged whether or not navigation happens.
                if (viewModel.isNecessaryDataProvided(ReportScreenType.ADD_COMMENT.reportScreenType)) {
                    navController.navigate(R.id.action_locationModeFragment_to_addCommentFragment)
                } else {
                    showError(R.string.missing_data)
                }

                firebaseAnalytics.logEvent(
                    EventName.BUTTON_CLICKED,
                    PropertyName.BUTTON to PropertyValue.NEXT,
                    PropertyName.SCREEN to PropertyValue.LOCATION_MODE
                )
            }
    }

    /**
     * Dots are positions 0 to 4, and this screen is position 2 (set active at the end), so tapping
     * position 2 only logs an event. Any other dot navigates only if the view model reports that
     * position's data is present; for example, tapping 4 opens the summary only when
     * isNecessaryDataProvided(4) is true. When the check fails, an error is shown and, unlike the
     * Next button, no event is logged.
     */
    private fun initIndicatorDots() {
        requireView().findViewById<PagerIndicatorView?>(R.id.pageIndicatorView)
            ?.attach(numberOfDots = 5, callback = { position ->
                if (viewModel.isNecessaryDataProvided(position)) {
                    when (position) {
                        0 -> {
                            navController.navigate(R.id.action_locationModeFragment_to_typeSelectorFragment)

                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.ONE,
                                PropertyName.SCREEN to PropertyValue.LOCATION_MODE
                            )
                        }
                        1 -> {
                            navController.navigate(R.id.action_locationModeFragment_to_takePhotoFragment)

                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.TWO,
                                PropertyName.SCREEN to PropertyValue.LOCATION_MODE
                            )
                        }

                        2 -> {
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.THREE,
                                PropertyName.SCREEN to PropertyValue.LOCATION_MODE
                            )
                        }

                        3 -> {
                            navController.navigate(R.id.action_locationModeFragment_to_addCommentFragment)

                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.FOUR,
                                PropertyName.SCREEN to PropertyValue.LOCATION_MODE
                            )
                        }

                        4 -> {
                            navController.navigate(R.id.action_locationModeFragment_to_summaryFragment)

                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.FIVE,
                                PropertyName.SCREEN to PropertyValue.LOCATION_MODE
                            )
                        }
                    }
                } else {
                    showError(getString(R.string.missing_data))
                }
            })
        // Marks this screen's dot as the current one.
        requireView().findViewById<PagerIndicatorView?>(R.id.pageIndicatorView)?.active = 2
    }

    private fun initObservers() {
        currentReportItemObserver = Observer {
            // For zipCode "1051" and place "Center" the label becomes "1051 Center". A null
            // zipCode with a place gives " Center" with a leading space, and null data gives an
            // empty label.
            var address = it?.zipCode ?: ""
            if (it?.place != null) {
                address += " " + it.place
            }

            // requireView is safe here only because the observer is attached to
            // viewLifecycleOwner, so it runs only while the view exists.
            requireView().findViewById<TextView?>(R.id.addressLabel)?.text = address
        }

        onlineStateObserver = Observer { isOnline ->
            isOnline?.let {
                // The offline notice is visible only while the state is false.
                requireView().findViewById<TextView?>(R.id.offlineInfoLabel)
                    ?.visibleOrGone(!it)
                // The map listener is replaced on every emission, so the most recent online state
                // decides what a tap does.
                if (it) {
                    requireView().findViewById<ImageView?>(
                        R.id.mapButton
                    )?.setOnClickListener {
                        navController.navigate(R.id.action_locationModeFragment_to_mapFragment)

                        firebaseAnalytics.logEvent(
                            EventName.BUTTON_CLICKED,
                            PropertyName.BUTTON to PropertyValue.MAP,
                            PropertyName.SCREEN to PropertyValue.LOCATION_MODE
                        )
                    }
                } else {
                    // The map is unavailable offline, so the button does nothing
                    requireView().findViewById<ImageView?>(R.id.mapButton)?.setOnClickListener { }
                }
            }
        }
    }

    private fun observe() {
        // Tying both observations to viewLifecycleOwner removes them when the view is destroyed,
        // so they never touch a stale view.
        viewModel.reportUploadDataLiveData.observe(viewLifecycleOwner, currentReportItemObserver)
        viewModel.onlineStateLiveData.observe(viewLifecycleOwner, onlineStateObserver)
    }
}
