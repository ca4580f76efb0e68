/*
 * Shows one report image full screen, loaded from a URL held in an activity-scoped
 * ReportItemsViewModel. onCreate builds a single observer and the shared element transitions. Each
 * time a view is created, full screen is switched on and that observer is attached to the URL
 * LiveData under the view lifecycle. A non-null URL starts a Fresco decode that hides the progress
 * bar and fills the image view, or shows an error on failure. onDestroyView switches full screen
 * off and detaches the observer.
 */
package hu.jalvera.bdk.view.fragments.reports

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.view.activities.MainActivity
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.ReportItemsViewModel

class ReportImageFragment : BaseFragment() {

    private lateinit var viewModel: ReportItemsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the URL comes from whatever else in that activity writes to
        // the same ViewModel instance.
        viewModel = ViewModelProvider(requireActivity()).get(ReportItemsViewModel::class.java)
        initObserver()
        // One move transition object serves both entering and returning, so both directions
        // animate with the same bounds change.
        val changeBounds = TransitionInflater.from(requireContext())
            .inflateTransition(android.R.transition.move)
        sharedElementEnterTransition = changeBounds
        sharedElementReturnTransition = changeBounds
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null container the safe call returns null and the fragment gets no view.
        return container?.inflateFragment(R.layout.fragment_report_image)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).setFullScreen(true)
        observe()
    }

    override fun onDestroyView() {
        (requireActivity() as MainActivity).setFullScreen(false)
        // The observer outlives the view, so it is detached here and attached again by observe
        // when a new view is created.
        viewModel.imageUrlLiveData.removeObservers(viewLifecycleOwner)
        super.onDestroyView()
    }

    private fun initObserver() {
        // Loads the image behind the URL with Fresco and shows it once decoded
        reportImageObserver = Observer { imageUrl ->
            imageUrl?.let {
                // A null URL is skipped, so nothing loads and the progress bar stays visible.
                val imageRequest =
                    ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this)
                    .subscribe(object : BaseBitmapDataSubscriber() {
                        // Runs on the UI thread through UiThreadImmediateExecutorService, so views
                        // can be touched here directly; a result that comes after the user left
                        // the screen, its view destroyed, is dropped.
                        override fun onNewResultImpl(bitmap: Bitmap?) {
                            val root = view ?: return
                            root.findViewById<ProgressBar>(R.id.progressBar)?.gone()
                            root.findViewById<ImageView>(R.id.reportImage)
                                ?.setImageBitmap(bitmap)
                        }

                        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                            val root = view ?: return
                            root.findViewById<ProgressBar>(R.id.progressBar)?.gone()
                            showError(R.string.unexpected_error)
                        }
                    }, UiThreadImmediateExecutorService.getInstance())
            }
        }
    }

    private fun observe() {
        viewModel.imageUrlLiveData.observe(viewLifecycleOwner, reportImageObserver)
    }

    /**
     * Assigned in onCreate and first read in onViewCreated, so the lifecycle order keeps it set
     * before use; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var reportImageObserver: Observer<String?>

}
