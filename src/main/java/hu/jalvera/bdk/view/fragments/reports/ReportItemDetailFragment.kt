/*
 * Shows the details of one report item: onViewCreated asks the activity-scoped
 * ReportItemsViewModel to load the item named by the "reportItemId" argument, and that viewModel's
 * LiveData fields then fill the labels, type image, photo, status and map. The observers are built
 * once in onCreate and attached to each new view's lifecycle in observe(), then removed again in
 * onDestroyView, so a view recreated on return from the full image gets them again. The fragment
 * forwards its own lifecycle calls to the MapView. Tapping the photo opens the image fragment with
 * a shared element transition, and taps are logged to analytics.
 */
package hu.jalvera.bdk.view.fragments.reports

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.FragmentNavigatorExtras
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import hu.jalvera.bdk.R
import hu.jalvera.bdk.enums.analytics.EventName
import hu.jalvera.bdk.enums.analytics.PropertyName
import hu.jalvera.bdk.enums.analytics.PropertyValue
import hu.jalvera.bdk.extension.getColor
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.logEvent
import hu.jalvera.bdk.repository.model.enumeration.Status
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.ReportItemsViewModel

class ReportItemDetailFragment : BaseFragment() {

    /**
     * MapView of the current view. It is null before the first onCreateView, or when no view was
     * inflated, and then every forwarded map call is skipped.
     */
    private var mapView: MapView? = null

    /**
     * Set once every location permission was granted, so that each new view observes the location.
     */
    private var locationPermitted = false

    /**
     * Taken from the activity's ViewModelProvider, so the same instance is shared with other
     * fragments of that activity and keeps its values while this fragment's view is recreated.
     */
    private lateinit var viewModel: ReportItemsViewModel

    /**
     * These are created once by initObservers in onCreate, and the same instances are attached to
     * every new view. Touching one before initObservers throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var addressObserver: Observer<String?>
    private lateinit var dateObserver: Observer<String?>
    private lateinit var descriptionObserver: Observer<String?>
    private lateinit var latLngObserver: Observer<LatLng?>
    private lateinit var typeImageObserver: Observer<Drawable?>
    private lateinit var imageUrlObserver: Observer<String?>
    private lateinit var statusObserver: Observer<Status?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(ReportItemsViewModel::class.java)

        // This must run before observe() in onViewCreated, because observe() reads the lateinit
        // observers.
        initObservers()

        // The location is only observed when every requested permission was granted
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // If either permission is denied, the location is never observed. For example, coarse
            // granted and fine denied returns here.
            if (it.containsValue(false)) {
                return@registerForActivityResult
            }
            // The location is observed apart from the other fields in observe(), which observes it
            // again on a new view. Without both location permissions, initMap never runs and the
            // map stays blank.
            locationPermitted = true
            // It is bound to the current view's lifecycle and is removed with the other observers
            // in onDestroyView. LiveData hands over its latest value, so a location that loaded
            // earlier still reaches the map.
            viewModel.latLngLiveData.observe(viewLifecycleOwner, latLngObserver)
        }.launch(arrayOf(
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This is null when container is null, and then mapView also becomes null below.
        val view = container?.inflateFragment(R.layout.fragment_report_item_detail)

        // A new view (back from the full image) replaces the MapView of the old one, which is
        // destroyed first; the last one is destroyed in onDestroy.
        mapView?.onDestroy()
        mapView = view?.findViewById(R.id.mapView)
        // The saved state is passed on so the MapView can restore its own state.
        mapView?.onCreate(savedInstanceState)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers attach before the load request. Because the view lifecycle is not yet started
        // here, values are delivered from onStart on.
        observe()

        arguments?.let {
            // getInt yields 0 when the argument is missing, and that id is passed to the viewModel
            // unchanged.
            val itemId = it.getInt("reportItemId")
            viewModel.getReportItemById(itemId)
        }

        initOnclickListeners()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // removeObservers drops every observer this view's lifecycle owner registered on each
        // field. observe() registers them again for the next view.
        viewModel.addressLiveData.removeObservers(viewLifecycleOwner)
        viewModel.dateLiveData.removeObservers(viewLifecycleOwner)
        viewModel.descriptionLiveData.removeObservers(viewLifecycleOwner)
        viewModel.latLngLiveData.removeObservers(viewLifecycleOwner)
        viewModel.typeImageLiveData.removeObservers(viewLifecycleOwner)
        viewModel.imageUrlLiveData.removeObservers(viewLifecycleOwner)
        viewModel.statusLiveData.removeObservers(viewLifecycleOwner)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This destroys the last MapView; earlier ones are destroyed in onCreateView.
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    private fun initOnclickListeners() {
        // A View keeps one click listener. Once a non-null image URL arrives, imageUrlObserver
        // replaces this analytics-only listener with one that also navigates.
        requireView().findViewById<SimpleDraweeView>(R.id.reportPictureImage)?.setOnClickListener {
            firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.REPORT_IMAGE,
                PropertyName.SCREEN to PropertyValue.REPORT_DETAILS)
        }
        requireView().findViewById<ImageView>(R.id.reportTypeImage)?.setOnClickListener {
            firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.EVENT_TYPE,
                PropertyName.SCREEN to PropertyValue.REPORT_DETAILS)
        }
        requireView().findViewById<View>(R.id.viewMapClick)?.setOnClickListener {
            firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.MAP,
                PropertyName.SCREEN to PropertyValue.REPORT_DETAILS)
        }
    }

    /**
     * This runs on every location delivered. It adds a marker at the point and fits the camera to
     * the markers in the local list.
     */
    private fun initMap(latLng: LatLng) {
        MapsInitializer.initialize(requireContext())

        mapView?.getMapAsync {
            // This needs location permission. It is reached only through latLngObserver, which is
            // observed only after both permissions were granted.
            it.isMyLocationEnabled = true
            it.uiSettings.isMyLocationButtonEnabled = false

            it.setMaxZoomPreference(15f)
            it.setMinZoomPreference(1f)

            val markers: MutableList<Marker> = ArrayList()

            val marker = it.addMarker(
                MarkerOptions()
                    .draggable(false)
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
            )

            // When addMarker yields null, no marker is placed and the camera is not moved.
            marker ?: return@getMapAsync

            markers.add(marker)

            val builder = LatLngBounds.Builder()
            for (marker in markers) {
                builder.include(marker.position)
            }
            // With one marker, the bounds collapse to a single point. The camera then zooms in as
            // far as allowed, which is capped at 15 by setMaxZoomPreference, with 50 px padding.
            val bounds = builder.build()
            it.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50))
        }
    }

    private fun initObservers() {
        this.addressObserver = Observer {
            requireView().findViewById<TextView>(R.id.addressLabel)?.setText(it)
        }
        this.dateObserver = Observer {
            requireView().findViewById<TextView>(R.id.dateLabel)?.setText(it)
        }
        this.descriptionObserver = Observer {
            requireView().findViewById<TextView>(R.id.descriptionLabel)?.setText(it)
        }
        this.latLngObserver = Observer {
            // A null location leaves the map as it was.
            it ?: return@Observer
            initMap(it)
        }
        this.typeImageObserver = Observer {
            requireView().findViewById<ImageView>(R.id.reportTypeImage)?.setImageDrawable(it)
        }
        this.imageUrlObserver = Observer {
            // A null URL keeps the earlier picture and click listener.
            it ?: return@Observer
            requireView().findViewById<SimpleDraweeView>(R.id.reportPictureImage)?.setImageURI(it)
            requireView().findViewById<SimpleDraweeView>(R.id.reportPictureImage)?.setOnClickListener {
                // The view is paired with the transition name "reportImage" for the shared element
                // animation into the image fragment.
                val extras = FragmentNavigatorExtras(requireView().findViewById<SimpleDraweeView>(R.id.reportPictureImage) to "reportImage")
                navController.navigate(R.id.action_reportItemDetailFragment_to_reportImageFragment,
                    null,
                    null,
                    extras
                    )
                firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED,
                    PropertyName.BUTTON to PropertyValue.REPORT_IMAGE,
                    PropertyName.SCREEN to PropertyValue.REPORT_DETAILS)
            }
        }
        this.statusObserver = Observer {
            // Only FAULTY shows the work-in-progress text and colour. Any other status, null
            // included, shows the eliminated text and colour.
            if (it == Status.FAULTY) {
                requireView().findViewById<TextView>(R.id.statusValue)?.setText(getString(R.string.status_work_in_progress))
                requireView().findViewById<TextView>(R.id.statusValue)?.setTextColor(getColor(R.color.colorStatusWorkInProgress))
            } else {
                requireView().findViewById<TextView>(R.id.statusValue)?.setText(getString(R.string.status_eliminated))
                requireView().findViewById<TextView>(R.id.statusValue)?.setTextColor(getColor(R.color.colorStatusEliminated))

            }
        }
    }

    private fun observe() {
        viewModel.addressLiveData.observe(viewLifecycleOwner, this.addressObserver)

        viewModel.dateLiveData.observe(viewLifecycleOwner, this.dateObserver)

        viewModel.descriptionLiveData.observe(viewLifecycleOwner, this.descriptionObserver)

        viewModel.typeImageLiveData.observe(viewLifecycleOwner, this.typeImageObserver)

        viewModel.imageUrlLiveData.observe(viewLifecycleOwner, this.imageUrlObserver)

        viewModel.statusLiveData.observe(viewLifecycleOwner, this.statusObserver)

        // Before the permission result arrives, this is false, and the permission callback
        // attaches the location observer itself.
        if (locationPermitted) viewModel.latLngLiveData.observe(viewLifecycleOwner, this.latLngObserver)
    }
}
