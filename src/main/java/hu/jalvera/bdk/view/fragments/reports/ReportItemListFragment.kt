/*
 * Shows the report list from a ReportItemsViewModel scoped to the activity and sends taps to the
 * detail or new-report screens. onCreate gets the view model and builds the observer once.
 * onViewCreated attaches that observer to the view lifecycle and requests the list, and
 * pull-to-refresh requests it again. A tap stores the selected position in the view model before
 * navigating.
 */
package hu.jalvera.bdk.view.fragments.reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.itemmodel.ReportItemItemModel
import hu.jalvera.bdk.view.adapters.ReportItemAdapter
import hu.jalvera.bdk.view.decoration.BottomDividerAccentItemDecoration
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.ReportItemsViewModel

import kotlinx.android.synthetic.main.fragment_report_item_list.view.*

class ReportItemListFragment : BaseFragment() {
    private lateinit var reportItemItemModelsObserver: Observer<ArrayList<ReportItemItemModel>?>
    internal lateinit var viewModel: ReportItemsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initViewModel must run first, because the observer's click handler uses viewModel.
        initViewModel()
        initObserver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_report_item_list)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().reportItemRecyclerView?.addItemDecoration(BottomDividerAccentItemDecoration())
        // Refresh only asks for the list again; the observer clears the spinner when the new list
        // arrives.
        requireView().reportsSwipeRefreshLayout?.setOnRefreshListener { viewModel.getReportItemList() }
        observe()
        // The list is requested after observe(), so the result reaches the observer for this view.
        viewModel.getReportItemList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes only observers owned by this view lifecycle, so a recreated view does not
        // register a second one.
        viewModel.reportItemItemModelsLiveData.removeObservers(viewLifecycleOwner)
    }

    // Shared with the activity so the detail screen sees the same selection
    private fun initViewModel() {
        viewModel = ViewModelProvider(requireActivity()).get(ReportItemsViewModel::class.java)
    }

    private fun initObserver() {
        reportItemItemModelsObserver = Observer { reportItemItemModels ->
            reportItemItemModels?.let {
                requireView().progressBar.gone()
                requireView().reportsSwipeRefreshLayout?.isRefreshing = false
                requireView().reportItemRecyclerView?.let { recyclerView ->
                    val adapter = ReportItemAdapter(it)
                    // Only the position goes to the view model; the row data argument is ignored.
                    adapter.onItemSelectedListener = { position, _ ->
                        viewModel.setSelectedReportItem(position)
                        navController.navigate(R.id.action_reportItemListFragment_to_reportItemDetailFragment)
                    }
                    recyclerView.adapter = adapter
                }
                // A list of size 0 shows the prompt and links the new-report image to the type
                // selector; any other size hides both.
                if (it.size == 0) {
                    requireView().textViewEmptyList.visible()
                    requireView().imageViewNewReport.visible()
                    requireView().imageViewNewReport?.setOnClickListener {
                        navController.navigate(R.id.action_reportItemListFragment_to_typeSelectorFragment)
                    }
                } else {
                    requireView().textViewEmptyList.gone()
                    requireView().imageViewNewReport.gone()
                }
            }
        }
    }

    private fun observe() {
        viewModel.reportItemItemModelsLiveData.observe(viewLifecycleOwner, reportItemItemModelsObserver)
    }
}
