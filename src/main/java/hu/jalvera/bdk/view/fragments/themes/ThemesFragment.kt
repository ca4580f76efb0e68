/*
 * Lists theme items from a ThemesViewModel scoped to this fragment and lets the user pick
 * categories and save them. The observer is built in onCreate and attached to the view lifecycle
 * in onViewCreated, after which the themes are requested; pull-to-refresh requests them again. The
 * save result does not come back through LiveData: it arrives as Otto bus events handled by the
 * two @Subscribe methods, and both of them hide the progress bar.
 */
package hu.jalvera.bdk.view.fragments.themes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.squareup.otto.Subscribe

import hu.jalvera.bdk.R
import hu.jalvera.bdk.event.themes.ThemeErrorEvent
import hu.jalvera.bdk.event.themes.ThemesSavedEvent
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.showMessage
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.itemmodel.ThemeItemModel
import hu.jalvera.bdk.view.adapters.ThemesAdapter
import hu.jalvera.bdk.view.decoration.VerticalSpaceItemDecoration
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.ThemesViewModel

import kotlinx.android.synthetic.main.fragment_themes.view.*

class ThemesFragment : BaseFragment() {
    private lateinit var themesObserver: Observer<ArrayList<ThemeItemModel>?>
    internal lateinit var viewModel: ThemesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) ties the instance to this fragment, not to the activity.
        viewModel = ViewModelProvider(this).get(ThemesViewModel::class.java)
        initObserver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_themes)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observe()
        viewModel.getThemes()
    }

    private fun initView() {
        requireView().recyclerViewThemes?.addItemDecoration(VerticalSpaceItemDecoration(16f))
        requireView().saveButton?.setOnClickListener {
            // The progress bar stays visible until onThemesSaved or onThemeError hides it.
            requireView().progressBar.visible()
            viewModel.saveThemeCategories()
        }
        requireView().themesSwipeRefreshLayout?.setOnRefreshListener {
            viewModel.getThemes()
        }
    }

    private fun initObserver() {
        themesObserver = Observer {
            // Null emissions are skipped; each non-null list gets a new adapter and stops the
            // refresh spinner.
            it?.let {
                requireView().progressBar?.gone()
                requireView().themesSwipeRefreshLayout?.isRefreshing = false
                requireView().recyclerViewThemes?.let { recyclerView ->
                    val adapter = ThemesAdapter(it)
                    // Only the tapped row's themeCategory goes to the view model; the position is
                    // ignored.
                    adapter.onItemSelectedListener = { _, data ->
                        viewModel.themeCategorySelected(data.themeCategory)
                    }
                    recyclerView.adapter = adapter
                }
            }
        }
    }

    private fun observe() {
        viewModel.themesLiveData.observe(viewLifecycleOwner, themesObserver)
    }

    @Subscribe
    fun onThemesSaved(event: ThemesSavedEvent) {
        requireView().progressBar?.gone()
        showMessage(R.string.saved_message)
        viewModel.getUserItem()
    }

    @Subscribe
    fun onThemeError(event: ThemeErrorEvent) {
        requireView().progressBar?.gone()
        showError(event.message)
    }
}
