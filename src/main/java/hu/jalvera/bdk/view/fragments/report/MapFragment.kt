/*
 * Lets the user pick a report's location on a map, either by tapping the map or from the device's
 * last known location, and saves it through MapViewModel. onCreate creates the view model and the
 * address observer, then asks for location permissions. The map is set up through getMapAsync only
 * after both permissions are granted. Each picked point goes to viewModel.setLatLng and shows the
 * progress bar. A non-null value on the view model's address LiveData then hides the bar and shows
 * the address. The fragment's lifecycle callbacks are passed on to the MapView while it exists.
 */
package hu.jalvera.bdk.view.fragments.report

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.toLatLng
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.report.MapViewModel

class MapFragment : BaseFragment() {

    private lateinit var locationPermissionResultLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Created once in onCreate and attached in each onViewCreated with viewLifecycleOwner, so one
     * instance serves every view the fragment creates.
     */
    private lateinit var addressObserver: Observer<String>
    /**
     * Nullable because it exists only between onCreateView and onDestroyView; every use goes
     * through ?., so calls outside that window do nothing.
     */
    private var mapView: MapView? = null
    private lateinit var viewModel: MapViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[MapViewModel::class.java]

        initObserver()
        initLocationPermissionResultLauncher()

        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // The result arrives later through the callback registered just above, and the map is set
        // up there.
        locationPermissionResultLauncher.launch(permissions)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // With a null container no view is returned, mapView stays null and every later map call
        // is skipped.
        val root = container?.inflateFragment(R.layout.fragment_map) ?: return null
        mapView = root.findViewById(R.id.mapView)

        // Called before MapView.onCreate so the maps library, including BitmapDescriptorFactory
        // used for the marker, is ready.
        MapsInitializer.initialize(requireContext())
        mapView?.onCreate(savedInstanceState)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observe()

        view.findViewById<TextView>(R.id.saveButton)?.setOnClickListener {
            // Saves whatever location the view model last received, then leaves this screen.
            viewModel.saveReport()
            navController.navigateUp()
        }
    }

    private fun initLocationPermissionResultLauncher() {
        locationPermissionResultLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
                // Any denied permission leaves the map uninitialised
                if (result.values.contains(false)) {
                    return@registerForActivityResult
                } else {
                    val gpsManager =
                        requireContext().getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    // The "== false" test means a null LocationManager shows no dialog; the dialog
                    // only prompts and does not block initMap below.
                    if (gpsManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
                        buildAlertMessageNoGps()
                    }
                    initMap()
                }
            }
    }

    private fun initObserver() {
        addressObserver = Observer {
            it?.let { address ->
                view?.findViewById<ProgressBar>(R.id.progressBar)?.gone()
                view?.findViewById<TextView>(R.id.selectedLocation)?.text = address
            }
        }
    }

    private fun observe() {
        viewModel.addressLiveData.observe(viewLifecycleOwner, addressObserver)
    }

    @SuppressLint("MissingPermission")
    private fun initMap() {
        mapView?.getMapAsync { map ->
            map.isMyLocationEnabled = true
            map.uiSettings.isMyLocationButtonEnabled = true
            // Zoom is kept between 1 and 30.
            map.setMaxZoomPreference(30f)
            map.setMinZoomPreference(1f)
            map.setOnMapClickListener {
                // Clearing first keeps at most one marker on the map: tapping a second point
                // removes the first marker before the new one is added.
                map.clear()
                map.addMarker(
                    MarkerOptions()
                        .position(it)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                        .draggable(false)
                )

                view?.findViewById<ProgressBar>(R.id.progressBar)?.visible()
                // The progress bar stays visible until the observer receives a non-null address
                // for this point.
                viewModel.setLatLng(it)
            }
            // Runs once when the map is ready, then again on each tap of the my-location button.
            setMyLocationForReport(map)
            map.setOnMyLocationButtonClickListener {
                setMyLocationForReport(map)
                // Returning true consumes the click, so the map's default move to the user's
                // location does not also happen.
                true
            }
        }
    }

    private fun buildAlertMessageNoGps() {
        // The dialog cannot be dismissed by tapping outside; its only button opens the system
        // location settings.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.turn_on_location))
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }.create().show()
    }

    @SuppressLint("MissingPermission")
    private fun setMyLocationForReport(googleMap: GoogleMap) {
        // If the last location is null or the task fails, the progress bar is hidden, and a tap on
        // the map picks the place.
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visible()
        LocationServices.getFusedLocationProviderClient(requireContext())
            .lastLocation
            .addOnSuccessListener { location: Location? ->
                if (location != null) {
                    viewModel.setLatLng(location.toLatLng())
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(location.toLatLng()))
                    // The camera first jumps to the point, then animates to zoom level 11; the
                    // progress bar stays until the address arrives.
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(11f))
                } else view?.findViewById<ProgressBar>(R.id.progressBar)?.gone()
            }
            .addOnFailureListener { view?.findViewById<ProgressBar>(R.id.progressBar)?.gone() }
    }

    override fun onStart() {
        super.onStart()
        // Each forwarded MapView call catches and prints any exception, so a map error does not
        // stop the fragment's own lifecycle.
        try {
            mapView?.onStart()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            mapView?.onResume()
        } catch (e: Exception) {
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

    override fun onStop() {
        super.onStop()
        try {
            mapView?.onStop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            // Saves the map's state into the fragment's bundle, which onCreateView later passes
            // back to MapView.onCreate.
            mapView?.onSaveInstanceState(outState)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // The MapView belongs to the view, so it is destroyed with the view, not with the
            // fragment, and let go of, so that it gets no more lifecycle calls.
            mapView?.onDestroy()
            mapView = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        try {
            // Forwarded like the other lifecycle calls; it does nothing once the view has been
            // destroyed.
            mapView?.onLowMemory()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
