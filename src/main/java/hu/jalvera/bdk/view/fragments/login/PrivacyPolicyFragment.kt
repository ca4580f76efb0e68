/*
 * Shows a PDF supplied by PrivacyPolicyViewModel one page at a time and turns pages with vertical
 * flings. The observer built in onCreate receives the File, opens a PdfRenderer on it and shows
 * the current page. It also routes the root view's touches to a gesture detector, whose onFling
 * moves currentPageIndex and calls showPage. Flings can reach the renderer only after openRenderer
 * has run, because the touch listener is installed after it.
 */
package hu.jalvera.bdk.view.fragments.login

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.PrivacyPolicyViewModel

import java.io.File
import java.io.IOException

class PrivacyPolicyFragment : BaseFragment(), GestureDetector.OnGestureListener {

    private lateinit var viewModel: PrivacyPolicyViewModel

    private lateinit var privacyPolicyObserver: Observer<File>

    private lateinit var gestureDetector: GestureDetectorCompat
    /**
     * The descriptor, renderer and open page are set together in openRenderer and closed in
     * reverse order in onDestroyView, or when another file replaces them; rendererOpen tells
     * whether they are open, so that each is closed once and none before a file arrives.
     */
    private lateinit var fileDescriptor: ParcelFileDescriptor
    private lateinit var pdfRenderer: PdfRenderer
    private lateinit var currentPage: PdfRenderer.Page
    private var rendererOpen = false

    /**
     * Zero-based index of the page on screen; only onFling changes it, so a replacing file reopens
     * at the same index.
     */
    private var currentPageIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[PrivacyPolicyViewModel::class.java]

        initObserver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_privacy_policy)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observe()
        // The target file sits in the app cache directory under a fixed name, and its result
        // arrives through the observer registered just above.
        viewModel.fetchPrivacyPolicy(File(requireContext().cacheDir, "privacy_policy.pdf"))
    }

    override fun onDestroyView() {
        closeRenderer()
        super.onDestroyView()
    }

    private fun closeRenderer() {
        if (!rendererOpen) return
        currentPage.close()
        pdfRenderer.close()
        fileDescriptor.close()
        rendererOpen = false
    }

    /**
     * An IOException from opening the file or reading it as a PDF propagates to the caller;
     * rendererOpen becomes true only after all three objects exist.
     */
    @Throws(IOException::class)
    private fun openRenderer(file: File) {
        // A file delivered again (the kept one, then the new fetch's) replaces the open one.
        closeRenderer()
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        this.pdfRenderer = PdfRenderer(fileDescriptor)
        // Page 0 is opened so that currentPage is initialized; showPage closes it at once when it
        // opens the wanted page.
        this.currentPage = this.pdfRenderer.openPage(0)
        rendererOpen = true
    }

    private fun showPage(index: Int) {
        // An index past the last page is ignored: index 3 of a three-page file returns without
        // touching the open page.
        if (pdfRenderer.pageCount <= index) {
            return
        }
        // Close the current page before opening another one.
        currentPage.close()

        currentPage = pdfRenderer.openPage(index)

        // The bitmap takes the page's size in points, and PdfRenderer renders only into ARGB_8888
        // bitmaps.
        val bitmap = Bitmap.createBitmap(
            currentPage.width,
            currentPage.height,
            Bitmap.Config.ARGB_8888
        )
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        requireView().findViewById<ImageView>(R.id.pdfContent).setImageBitmap(bitmap)

        // Shown one-based: index 0 of a 5-page file gives the arguments 1 and 5.
        requireView().findViewById<TextView>(R.id.pageIndicatorTextView).text =
            getString(R.string.page_indicator, currentPageIndex + 1, pdfRenderer.pageCount)
    }

    // A downward fling goes to the previous page, any other to the next one.
    override fun onFling(
        start: MotionEvent,
        finish: MotionEvent,
        xVelocity: Float,
        yVelocity: Float
    ): Boolean {
        // rawY is in screen coordinates: start 800 and finish 300 take the else branch and open
        // the next page, as do equal values.
        if (start.rawY < finish.rawY) {
            if (currentPageIndex > 0) {
                // Pre-decrement changes the index before showPage uses it, and the bounds checks
                // keep it between 0 and pageCount - 1.
                showPage(--currentPageIndex)
            }
        } else if (currentPageIndex < pdfRenderer.pageCount - 1) {
            showPage(++currentPageIndex)
        }
        return true
    }

    private fun initObserver() {
        // Built in onCreate, before any view exists, so that observe can register it again on each
        // new view lifecycle.
        privacyPolicyObserver = Observer {
            if (it != null) {
                gestureDetector = GestureDetectorCompat(context, this)
                openRenderer(it)
                showPage(currentPageIndex)
                // Returning true for every event keeps the whole gesture, from down through up,
                // reaching the detector that calls onFling.
                view?.setOnTouchListener { _, event ->
                    gestureDetector.onTouchEvent(event)
                    true
                }
            }
        }
    }

    private fun observe() {
        with(viewModel.privacyPolicyLiveData) {
            // Tied to the view lifecycle, so delivery stops once onDestroyView has closed the
            // renderer.
            observe(viewLifecycleOwner, privacyPolicyObserver)
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {
    }
}
