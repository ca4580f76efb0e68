/*
 * Lets the user pick a report location by typing an address: while online the view model supplies
 * suggestions, and while offline the typed text is accepted as it is. Observers are built once in
 * onCreate but registered for each view in onViewCreated against viewLifecycleOwner, so they
 * follow the view's lifetime rather than the fragment's. The online-state stream decides which
 * mode is wired: it attaches or removes the text watcher and rebinds the next button. Typing
 * requests predictions, choosing one requests a location result, and that result is handed back to
 * the view model as coordinates.
 */
package hu.jalvera.bdk.view.fragments.report

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.hideKeyboard
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.onActionDone
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.repository.model.googlemaps.LocationResult
import hu.jalvera.bdk.itemmodel.PredictionItemModel
import hu.jalvera.bdk.view.adapters.PredictionsAdapter
import hu.jalvera.bdk.view.decoration.PredictionItemDecoration
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.report.SelectLocationViewModel
import kotlinx.android.synthetic.main.fragment_select_location.view.*

class SelectLocationFragment : BaseFragment() {

    private lateinit var viewModel: SelectLocationViewModel

    private lateinit var predictionsObserver: Observer<ArrayList<PredictionItemModel>>
    private lateinit var locationResultObserver: Observer<LocationResult>
    private lateinit var onlineStateObserver: Observer<Boolean>

    // Kept in a field so the same instance can be removed again when going offline; it is nullable
    // because it is only built in initView.
    private var textWatcher: TextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[SelectLocationViewModel::class.java]
        initObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_select_location)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // initView must run before observe so the watcher exists by the time the online state can
        // attach it.
        observe()
    }

    private fun initView() {
        view?.predictionsRecyclerView?.addItemDecoration(PredictionItemDecoration())
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(newText: Editable?) {
                view?.progressBar?.visible()
                // Every edit, including clearing the field, starts a new request; the progress bar
                // shown here is hidden only once a non-null prediction list arrives.
                newText?.let { viewModel.getPredictions(it.toString()) }
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
    }

    private fun updateOnlineView() {
        view?.predictionEditText?.addTextChangedListener(textWatcher)
        view?.predictionsRecyclerView?.visible()
        view?.nextButton?.setOnClickListener {
            viewModel.saveReport()
            navController.navigateUp()
        }
    }

    private fun updateOfflineView() {
        view?.predictionEditText?.removeTextChangedListener(textWatcher)
        view?.predictionsRecyclerView?.gone()
        view?.nextButton?.setOnClickListener {
            // Offline, the typed text is saved instead of a looked-up place, and it may be null.
            viewModel.saveOffline(view?.predictionEditText?.text?.toString())
            navController.navigateUp()
        }
    }

    private fun initObservers() {
        predictionsObserver = Observer { predictions ->
            predictions?.let {
                view?.progressBar?.gone()
                view?.predictionsRecyclerView?.visible()

                // The only suggestion is already the typed text, so the list is not needed
                if (predictions.size == 1 && predictions.first().description == view?.predictionEditText?.text?.toString())
                    view?.predictionsRecyclerView?.gone()

                view?.predictionsRecyclerView?.let { recyclerView ->
                    val adapter = PredictionsAdapter(predictions)
                    // Choosing an item sets the field text, which fires the watcher again while
                    // online; if that request returns just the chosen description, the
                    // single-match check above hides the list.
                    adapter.onItemSelectedListener = { _, item ->
                        view?.progressBar?.visible()
                        viewModel.getLocationResult(item.placeId)
                        view?.predictionEditText?.setText(item.description)
                        hideKeyboard()
                    }
                    recyclerView.adapter = adapter
                }
                // The done action is rebound on every emission so it uses the latest list;
                // pressing done with three predictions selects the first, and with none it only
                // hides the keyboard.
                view?.predictionEditText?.onActionDone {
                    if (predictions.isNotEmpty()) {
                        view?.progressBar?.visible()
                        viewModel.getLocationResult(predictions.first().placeId)
                        view?.predictionEditText?.setText(predictions.first().description)
                    }
                    hideKeyboard()
                }
            }
        }

        locationResultObserver = Observer { result ->
            view?.progressBar?.gone()
            // The result is passed unchanged to setCoordinates, and the progress bar shown when a
            // place was chosen is hidden here.
            viewModel.setCoordinates(result)
        }

        onlineStateObserver = Observer { state ->
            state?.let {
                // Null states are ignored, so neither mode is wired until a true or false value
                // arrives.
                if (state) updateOnlineView() else updateOfflineView()
            }
        }
    }

    private fun observe() {
        viewModel.predictionsLiveData.observe(viewLifecycleOwner, predictionsObserver)
        viewModel.locationResultMediatorLiveData.observe(viewLifecycleOwner, locationResultObserver)
        viewModel.onlineStateLiveData.observe(viewLifecycleOwner, onlineStateObserver)
    }
}
