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
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.PrivacyNoticeViewModel
import kotlinx.android.synthetic.main.fragment_privacy_notice.*
import java.io.File

/**
 * Shows the privacy notice PDF one page at a time; a vertical fling moves between pages.
 */
class PrivacyNoticeFragment : BaseFragment(), GestureDetector.OnGestureListener {

	private lateinit var pdfRenderer: PdfRenderer
	private lateinit var fileDescriptor: ParcelFileDescriptor
	private lateinit var currentPage: PdfRenderer.Page
	/**
	 * Whether the three above are open, so that each is closed once: none is before a file arrives.
	 */
	private var rendererOpen = false
	private lateinit var viewModel: PrivacyNoticeViewModel
	/**
	 * Built once in onCreate and re-attached to each new view lifecycle in observe().
	 */
	private lateinit var privacyNoticeObserver: Observer<File>
	private lateinit var gestureDetector: GestureDetectorCompat
	/**
	 * Zero-based; the page indicator shows it plus one, so index 0 of 5 reads as page 1 of 5.
	 */
	private var currentPageIndex: Int = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		viewModel = ViewModelProvider(this).get(PrivacyNoticeViewModel::class.java)
		initObserver()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return container?.inflateFragment(R.layout.fragment_privacy_notice)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		observe()
		viewModel.fetchPrivacyNotice(File(requireContext().cacheDir, "privacy_notice.pdf"))
	}

	/**
	 * Closed in reverse order of opening: page, renderer, then descriptor, when a file was opened.
	 */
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

	private fun openRenderer(file: File) {
		// A file delivered again (the kept one, then the new fetch's) replaces the open one.
		closeRenderer()
		fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
		pdfRenderer = PdfRenderer(fileDescriptor)
		// Page 0 is opened so that showPage always has a current page to close first.
		currentPage = pdfRenderer.openPage(0)
		rendererOpen = true
	}

	private fun showPage(index: Int) {
		// Indexes past the last page are ignored and the current page stays on screen.
		if (pdfRenderer.pageCount <= index) return
		// Close the current page before opening another one.
		currentPage.close()
		// Use `openPage` to open a specific page in PDF.
		currentPage = pdfRenderer.openPage(index)

		// Important: the destination bitmap must be ARGB (not RGB).
		val bitmap = Bitmap.createBitmap(currentPage.width, currentPage.height, Bitmap.Config.ARGB_8888)

		// Here, we render the page onto the Bitmap.
		// To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
		// Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
		currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

		// Display the page
		pdfContent.setImageBitmap(bitmap)
		pageIndicatorTextView.text = getString(R.string.page_indicator, currentPageIndex + 1, pdfRenderer.pageCount)
	}

	override fun onDown(e: MotionEvent): Boolean {
		return false
	}

	override fun onShowPress(e: MotionEvent) {}

	override fun onSingleTapUp(e: MotionEvent): Boolean {
		return false
	}

	override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
		return false
	}

	override fun onLongPress(e: MotionEvent) {}

	override fun onFling(
		start: MotionEvent,
		finish: MotionEvent,
		xVelocity: Float,
		yVelocity: Float
	): Boolean {
		// A downward fling (finish below start) goes back a page; any other fling goes forward.
		if (start.rawY < finish.rawY) {
			// The bounds checks here keep the index within 0 until pageCount - 1.
			if (currentPageIndex > 0) showPage(--currentPageIndex)
		} else {
			if (currentPageIndex < pdfRenderer.pageCount - 1) showPage(++currentPageIndex)
		}
		// Returning true marks every fling as consumed, even at the first or last page.
		return true
	}

	private fun initObserver() {
		privacyNoticeObserver = Observer { file ->
			if (file != null) {
				// The detector and touch listener are set only once a file has arrived, so
				// gestures never reach an unopened renderer.
				gestureDetector = GestureDetectorCompat(context, this)
				openRenderer(file)
				showPage(currentPageIndex)
				view?.setOnTouchListener { _, event ->
					gestureDetector.onTouchEvent(event)
					// Consumes every touch so the gesture detector sees the whole sequence.
					true
				}
			}
		}
	}

	private fun observe() {
		// Bound to viewLifecycleOwner so updates stop when the view is destroyed.
		viewModel.privacyNoticeLiveData.observe(viewLifecycleOwner, privacyNoticeObserver)
	}


}
