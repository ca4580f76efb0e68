/*
 * Shows the last step of a five-step report flow. It fills in the event type icon, address,
 * description, map marker and photo preview from a SummaryViewModel, and lets the user jump back
 * to earlier steps. Observers are built once in onCreate and attached to the view lifecycle in
 * onViewCreated, so they are attached again whenever the view is recreated. The fragment forwards
 * lifecycle calls to its MapView itself. When online, sending converts the photo to a file and
 * calls sendReport, and Otto bus events later hide the progress bar and navigate. When offline, it
 * saves the report, shows the thanks screen and starts OfflineReportService.
 */
package hu.jalvera.bdk.view.fragments.report

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.otto.Subscribe
import hu.jalvera.bdk.OfflineReportService
import hu.jalvera.bdk.R
import hu.jalvera.bdk.enums.analytics.EventName
import hu.jalvera.bdk.enums.analytics.PropertyName
import hu.jalvera.bdk.enums.analytics.PropertyValue
import hu.jalvera.bdk.event.report.ReportPictureSentEvent
import hu.jalvera.bdk.event.report.ReportPictureUploadErrorEvent
import hu.jalvera.bdk.event.report.ReportSentEvent
import hu.jalvera.bdk.extension.contentUriToFile
import hu.jalvera.bdk.extension.disable
import hu.jalvera.bdk.extension.enable
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.logEvent
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.showMessage
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.repository.model.enumeration.EventType
import hu.jalvera.bdk.view.custom.PagerIndicatorView
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.report.SummaryViewModel

class SummaryFragment : BaseFragment() {

    private lateinit var viewModel: SummaryViewModel

    /**
     * Stays null until onCreateView finds the map in the inflated layout, and is replaced each
     * time a new view is inflated.
     */
    private var mapView: MapView? = null

    /**
     * These are lateinit, so initObservers (run in onCreate) must run before observe (run in
     * onViewCreated); the fragment lifecycle order guarantees this.
     */
    private lateinit var currentReportItemObserver: Observer<ReportUploadData>
    private lateinit var reportImageUriObserver: Observer<Uri>
    private lateinit var onlineStateObserver: Observer<Boolean>

    //region LIFECYCLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mapView?.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(SummaryViewModel::class.java)
        initObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If container is null, no view is inflated, mapView becomes null below, and every later
        // map call is skipped.
        val view = container?.inflateFragment(R.layout.fragment_summary)

        // A new view (back from another step) replaces the MapView of the old one, which is
        // destroyed first; the last one is destroyed in onDestroy.
        mapView?.onDestroy()
        mapView = view?.findViewById(R.id.mapView)
        // Initializing Maps before the MapView is used lets BitmapDescriptorFactory build the
        // marker icon in setEventLocationMap.
        MapsInitializer.initialize(requireContext())
        mapView?.onCreate(savedInstanceState)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initPageIndicator()
        setOnClickListeners()
        // Must run after the view exists, because observe uses viewLifecycleOwner; the observers
        // detach when the view is destroyed.
        observe()
    }

    override fun onResume() {
        super.onResume()
        try {
            mapView?.onResume()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            mapView?.onPause()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            mapView?.onDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        try {
            mapView?.onLowMemory()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //endregion

    //region UI ACTIONS

    private fun setOnClickListeners() {
        // Each tappable part of the summary opens the step that edits it and logs a BUTTON_CLICKED
        // event, tagged with that button and the SUMMARY screen.
        requireView().findViewById<ImageView>(R.id.eventTypeImage)?.setOnClickListener {
            navController.navigate(R.id.action_summaryFragment_to_typeSelectorFragment)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.EVENT_TYPE,
                PropertyName.SCREEN to PropertyValue.SUMMARY
            )
        }

        requireView().findViewById<SimpleDraweeView>(R.id.eventImagePreview)?.setOnClickListener {
            navController.navigate(R.id.action_summaryFragment_to_takePhotoFragment)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.TAKE_PHOTO,
                PropertyName.SCREEN to PropertyValue.SUMMARY
            )
        }

        requireView().findViewById<View>(R.id.viewMapClick)?.setOnClickListener {
            navController.navigate(R.id.action_summaryFragment_to_mapFragment)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.MAP,
                PropertyName.SCREEN to PropertyValue.SUMMARY
            )
        }

        requireView().findViewById<TextView>(R.id.descriptionText)?.setOnClickListener {
            navController.navigate(R.id.action_summaryFragment_to_addCommentFragment)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.ADD_COMMENT,
                PropertyName.SCREEN to PropertyValue.SUMMARY
            )
        }

        // Also opens the comment step, but is logged as BACK rather than ADD_COMMENT, so the two
        // entry points stay apart in analytics.
        requireView().findViewById<ImageView>(R.id.backToAddCommentButton)?.setOnClickListener {
            navController.navigate(R.id.action_summaryFragment_to_addCommentFragment)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.BACK,
                PropertyName.SCREEN to PropertyValue.SUMMARY
            )
        }

    }

    //endregion

    //region DATA HANDLING

    private fun initObservers() {
        // Each non-null emission refreshes the type icon, address, description and map together; a
        // null emission leaves the screen unchanged.
        currentReportItemObserver = Observer {
            it?.let {
                setEventTypeImage(it.eventTypeId)
                setAddressText(it.zipCode, it.place)
                setEventDescriptionText(it.eventDescription)
                setEventLocationMap(it.gpsX, it.gpsY)
            }
        }

        reportImageUriObserver = Observer {
            it?.let {
                // The fragment is passed to the image view as the caller context of the load.
                requireView().findViewById<SimpleDraweeView>(R.id.eventImagePreview)?.setImageURI(it, this)
            }
        }

        // Tapping send does nothing by itself here: each online-state emission rebinds the send
        // listener, so the listener always holds the latest isOnline value. A null emission keeps
        // the previous listener, and until the first emission the button has no listener.
        onlineStateObserver = Observer { online ->
            online?.let { isOnline ->

                requireView().findViewById<ImageView>(R.id.sendButton)?.setOnClickListener {
                    // Disabling blocks repeated sends. In this file only onReportSent enables the
                    // button again, and the offline branch leaves the screen instead.
                    requireView().findViewById<ImageView>(R.id.sendButton)?.disable()
                    // Runs before either branch, so both a sent report and a saved one carry the
                    // time of the tap.
                    viewModel.setTimestamp()

                    if (isOnline) {
                        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visible()

                        // Copies the photo behind the content URI into a file named report_ plus
                        // the current time in milliseconds, with the jpg extension.
                        val reportFile = requireContext().contentUriToFile(
                            viewModel.getReportImageUri(),
                            "report_${System.currentTimeMillis()}",
                            "jpg"
                        )
                        viewModel.sendReport(reportFile)
                    } else {
                        // Offline, the report is stored and the user moves on at once; the service
                        // started below is left to send it later.
                        viewModel.saveReport()
                        navController.navigate(R.id.action_summaryFragment_to_thanksFragment)
                        startOfflineReportService()
                    }
                }
            }
        }
    }

    private fun observe() {
        viewModel.reportUploadDataLiveData.observe(viewLifecycleOwner, currentReportItemObserver)
        viewModel.reportImageUriLiveData.observe(viewLifecycleOwner, reportImageUriObserver)
        viewModel.onlineStateLiveData.observe(viewLifecycleOwner, onlineStateObserver)
    }

    //endregion

    //region UI HELPERS

    private fun initPageIndicator() {
        // The indicator has five pages with indices 0 to 4, matching the flow's steps. A tap
        // navigates only if the view model reports the data for that step as provided; otherwise
        // it shows the missing_data error.
        requireView().findViewById<PagerIndicatorView>(R.id.pageIndicatorView)?.run {
            attach(5) {
                if (viewModel.isNecessaryDataProvided(it)) {
                    when (it) {
                        0 -> {
                            navController.navigate(R.id.action_summaryFragment_to_typeSelectorFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.ONE,
                                PropertyName.SCREEN to PropertyValue.SUMMARY
                            )
                        }
                        1 -> {
                            navController.navigate(R.id.action_summaryFragment_to_takePhotoFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.TWO,
                                PropertyName.SCREEN to PropertyValue.SUMMARY
                            )
                        }
                        2 -> {
                            navController.navigate(R.id.action_summaryFragment_to_locationModeFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.THREE,
                                PropertyName.SCREEN to PropertyValue.SUMMARY
                            )
                        }
                        3 -> {
                            navController.navigate(R.id.action_summaryFragment_to_addCommentFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.FOUR,
                                PropertyName.SCREEN to PropertyValue.SUMMARY
                            )
                        }
                        // Index 4 is this summary page itself.
                        4 -> {
                            //already on this page, nothing to navigate to
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.FIVE,
                                PropertyName.SCREEN to PropertyValue.SUMMARY
                            )
                        }
                    }
                } else {
                    showError(getString(R.string.missing_data))
                }
            }
        }

        // Marks the last page as the current one.
        requireView().findViewById<PagerIndicatorView>(R.id.pageIndicatorView)?.active = 4
    }

    private fun setEventTypeImage(eventTypeId: Int?) {
        eventTypeId?.let {
            // An event type not handled below leaves the image as it was.
            when (EventType.getEventType(it)) {
                EventType.UNIQUE_ERROR -> {
                    requireView().findViewById<ImageView>(R.id.eventTypeImage)?.setImageResource(R.drawable.type_1_one_or_two)
                }
                EventType.SECTION_ERROR -> {
                    requireView().findViewById<ImageView>(R.id.eventTypeImage)?.setImageResource(R.drawable.type_2_three_or_more)
                }
                EventType.PEDESTRIAN_CROSSING -> {
                    requireView().findViewById<ImageView>(R.id.eventTypeImage)?.setImageResource(R.drawable.type_3_walk)
                }
                EventType.IDLH -> {
                    requireView().findViewById<ImageView>(R.id.eventTypeImage)?.setImageResource(R.drawable.type_4_danger)
                }
            }
        }
    }

    /**
     * The place is required and the zip code is optional. For zip "1051" and place "Budapest" the
     * text is "1051 Budapest", and with a null zip it is just "Budapest". A null place leaves the
     * text unchanged even if a zip is set.
     */
    private fun setAddressText(zipCode: String?, place: String?) {
        place?.let {
            requireView().findViewById<TextView>(R.id.textViewAddress)?.text = it
            zipCode?.let { requireView().findViewById<TextView>(R.id.textViewAddress)?.text = "$it $place" }
        }
    }

    private fun setEventDescriptionText(description: String?) {
        // A null description clears the text.
        requireView().findViewById<TextView>(R.id.descriptionText)?.text = description
    }

    /**
     * gpsX is used as latitude and gpsY as longitude. Zoom is held between 5 and 15. The max zoom
     * also caps how far the camera zooms in on the bounds of a single point, which would otherwise
     * have no extent.
     */
    private fun setEventLocationMap(gpsX: Double?, gpsY: Double?) {
        mapView?.getMapAsync {
            it.uiSettings.isMyLocationButtonEnabled = false
            it.setMaxZoomPreference(15.0f)
            it.setMinZoomPreference(5.0f)

            if (gpsX != null && gpsY != null) {
                val markers = ArrayList<Marker>()

                val marker = it.addMarker(
                    MarkerOptions()
                        .draggable(false)
                        .position(LatLng(gpsX, gpsY))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                )

                // If the marker cannot be added, the camera is not moved.
                marker?.run { markers.add(this) } ?: return@getMapAsync

                // The bounds hold just the one marker, and the camera fits them with 50 pixels of
                // padding.
                val builder = LatLngBounds.Builder()
                markers.forEach { builder.include(it.position) }

                it.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50))
            }
        }
    }

    //endregion

    //region SERVICES

    private fun startOfflineReportService() {
        val intent = Intent(requireActivity(), OfflineReportService::class.java)
        // From Android 8.0 a background start needs startForegroundService, and the started
        // service must then call startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().startForegroundService(intent)
        } else {
            requireActivity().startService(intent)
        }
    }

    //endregion

    //region NETWORK EVENTS

    @Subscribe
    fun onReportSent(@Suppress("UNUSED_PARAMETER")event: ReportSentEvent) {
        // The online send succeeded: the progress bar is hidden, the send button is enabled again,
        // and the user moves to the thanks screen.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        requireView().findViewById<ImageView>(R.id.sendButton)?.enable()

        navController.navigate(R.id.action_summaryFragment_to_thanksFragment)
    }

    @Subscribe
    fun onReportPictureSent(event: ReportPictureSentEvent) {
        // Only hides the progress bar and shows the event's message; it neither navigates nor
        // enables the send button.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        showMessage(event.message)
    }

    @Subscribe
    fun onReportPictureUploadError(event: ReportPictureUploadErrorEvent) {
        // After an upload error the progress bar is hidden, but the send button stays disabled, as
        // far as this file goes.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        showError(event.message)
    }

    //endregion

}
