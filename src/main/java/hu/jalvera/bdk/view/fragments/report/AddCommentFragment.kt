/*
 * Collects the free-text description step of a five-step report flow. Each text edit is written
 * into AddCommentViewModel, and the view model's ReportUploadData LiveData writes the description
 * back into the field only when the two differ. Navigation happens through the back and next
 * buttons or through the page indicator. Each move logs a BUTTON_CLICKED analytics event tagged
 * with the ADD_COMMENT screen. The observer is created in onCreate and bound in onViewCreated to
 * the view lifecycle, so it is detached whenever the view is destroyed.
 */
package hu.jalvera.bdk.view.fragments.report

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
import hu.jalvera.bdk.extension.afterTextChanged
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.logEvent
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.report.AddCommentViewModel

import kotlinx.android.synthetic.main.fragment_add_comment.*

class AddCommentFragment: BaseFragment() {

    private lateinit var viewModel: AddCommentViewModel

    private lateinit var currentReportItemObserver: Observer<ReportUploadData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(AddCommentViewModel::class.java)
        initObserver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_add_comment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initPageIndicator()
        // Null text is skipped, but every other change is sent to setDescription, including an
        // empty string after the field is cleared.
        descriptionEditText?.afterTextChanged { description ->
            description?.let {
                viewModel.setDescription(it)
            }
        }
        setOnClickListeners()
        observe()
    }

    private fun setOnClickListeners() {
        backToLocationModeButton?.setOnClickListener {
            navController.navigate(R.id.action_addCommentFragment_to_locationModeFragment)
            // Each button navigates first and then logs which button was pressed on this screen.
            firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED,
                    PropertyName.BUTTON to PropertyValue.BACK, PropertyName.SCREEN to PropertyValue.ADD_COMMENT
            )
        }

        nextToSummaryButton?.setOnClickListener {
            navController.navigate(R.id.action_addCommentFragment_to_summaryFragment)
            firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED,
                    PropertyName.BUTTON to PropertyValue.NEXT, PropertyName.SCREEN to PropertyValue.ADD_COMMENT
            )
        }
    }

    private fun initPageIndicator() {
        // Each indicator position is a step of the report flow; this screen is step 3
        pageIndicatorView?.attach(5) { position ->
            if (viewModel.isNecessaryDataProvided(position)) {
                // A tap acts only when isNecessaryDataProvided accepts the position. Positions 0
                // to 4 lead to the type selector, photo, location, this screen and summary. Each
                // is logged as the value one higher, so tapping 2 logs THREE.
                when (position) {
                    0 -> {
                        navController.navigate(R.id.action_addCommentFragment_to_typeSelectorFragment)
                        firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED, PropertyName.BUTTON to PropertyValue.ONE, PropertyName.SCREEN to PropertyValue.ADD_COMMENT)
                    }
                    1 -> {
                        navController.navigate(R.id.action_addCommentFragment_to_takePhotoFragment)
                        firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED, PropertyName.BUTTON to PropertyValue.TWO, PropertyName.SCREEN to PropertyValue.ADD_COMMENT)
                    }
                    2 -> {
                        navController.navigate(R.id.action_addCommentFragment_to_locationModeFragment)
                        firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED, PropertyName.BUTTON to PropertyValue.THREE, PropertyName.SCREEN to PropertyValue.ADD_COMMENT)
                    }
                    // Position 3 is this screen, so it only logs FOUR and does not navigate.
                    3 -> {
                        firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED, PropertyName.BUTTON to PropertyValue.FOUR, PropertyName.SCREEN to PropertyValue.ADD_COMMENT)
                    }
                    4 -> {
                        navController.navigate(R.id.action_addCommentFragment_to_summaryFragment)
                        firebaseAnalytics.logEvent(EventName.BUTTON_CLICKED, PropertyName.BUTTON to PropertyValue.FIVE, PropertyName.SCREEN to PropertyValue.ADD_COMMENT)
                    }
                }
            } else {
                // A rejected position shows the missing_data error and neither navigates nor logs.
                showError(getString(R.string.missing_data))
            }
        }
        // Marks position 3, the branch that does not navigate, as the current step.
        pageIndicatorView?.active = 3
    }

    private fun initObserver() {
        currentReportItemObserver = Observer { reportUploadData ->
            val newEventDescription = reportUploadData.eventDescription

            // Skips null descriptions and text that already matches. Without the equality check,
            // the echo of every keystroke would call setText with the same text again. That would
            // fire the text listener again and reset the cursor.
            if (newEventDescription != null && (newEventDescription != descriptionEditText?.text?.toString())) {
                descriptionEditText?.setText(newEventDescription)
            }
        }
    }

    /** Methods of observing */

    private fun observe() {
        // The observer instance from onCreate is reused, so a recreated view subscribes it again
        // after the earlier view lifecycle has removed it.
        viewModel.reportUploadDataLiveData.observe(viewLifecycleOwner, currentReportItemObserver)
    }
}
