package hu.jalvera.bdk.view.fragments.guide

import android.content.Context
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

import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.view.fragments.BaseFragment

import java.io.File
import java.io.FileOutputStream

class GuideFragment : BaseFragment(), GestureDetector.OnGestureListener {

    private lateinit var fileDescriptor: ParcelFileDescriptor
    private lateinit var pdfRenderer: PdfRenderer
    private lateinit var currentPage: PdfRenderer.Page

    private var currentPageIndex = 0

    private val fileName = "user_guide.pdf"

    private val gestureDetector = GestureDetectorCompat(context, this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return container?.inflateFragment(R.layout.fragment_guide)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setOnTouchListener { _, motionEvent ->
            gestureDetector.onTouchEvent(motionEvent)
        }
        openRenderer(context)
        showPage(currentPageIndex)
    }

    override fun onDestroyView() {
        // Closing runs page, renderer, descriptor in that order, the reverse of how they were
        // opened.
        currentPage.close()
        pdfRenderer.close()
        fileDescriptor.close()
        super.onDestroyView()
    }

    /**
     * Sets up a [PdfRenderer] and related resources.
     */
    private fun openRenderer(context: Context?) {
        // Without a context nothing is opened, so the lateinit renderer fields stay unset and the
        // later showPage call throws.
        context ?: return
        // Copy the bundled PDF asset into the cache directory on first use.

        val cacheDir = context.cacheDir
        val file = File(cacheDir, fileName)
        // The copy runs only when the cached file is missing, so a partly written file from an
        // interrupted copy is reused as is.
        if (!file.exists()) {
            val asset = context.assets.open(fileName)
            val fos = FileOutputStream(file)
            // Assets are streamed in 1024-byte chunks; read returns -1 at end of stream, and only
            // the bytes actually read are written.
            val buffer = ByteArray(1024)
            var size = asset.read(buffer)
            while (size != -1) {
                fos.write(buffer, 0, size)
                size = asset.read(buffer)
            }
            asset.close()
            fos.close()
        }
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

        // This is the PdfRenderer we use to render the file.
        pdfRenderer = PdfRenderer(fileDescriptor)
        // Page 0 is opened here so showPage can always close a current page first; PdfRenderer
        // allows only one open page at a time.
        currentPage = pdfRenderer.openPage(0)
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private fun showPage(index: Int) {
        // Index past the last page is ignored, so the current page and indicator stay unchanged;
        // negative indices are not checked here and rely on callers.
        if (pdfRenderer.pageCount <= index) {
            return
        }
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
        requireView().findViewById<ImageView>(R.id.imageViewPDFContent).setImageBitmap(bitmap)

        val pageIndicatorTextView = requireView().findViewById<TextView>(R.id.pageIndicatorTextView)
        // The indicator uses currentPageIndex, not index, so callers must set the field before
        // calling showPage.
        pageIndicatorTextView.text = getString(R.string.page_indicator, currentPageIndex + 1, pdfRenderer.pageCount)
    }

    /**
     * Direction comes from raw screen Y positions only; velocity is ignored. A drag ending lower
     * goes back one page, anything else goes forward.
     */
    override fun onFling(start: MotionEvent, finish: MotionEvent, xVelocity: Float, yVelocity: Float): Boolean {
        // Is finger moving down or up
        if (start.rawY < finish.rawY) {
            // Down -> Previous page
            if (currentPageIndex > 0) {
                currentPageIndex--
                showPage(currentPageIndex)
            }
        } else {
            // Up -> Next page
            if (currentPageIndex < pdfRenderer.pageCount - 1) {
                currentPageIndex++
                showPage(currentPageIndex)
            }
        }
        return true
    }

    /**
     * Returning true takes the down event, so the rest of the gesture, flings included, reaches the
     * detector.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onLongPress(e: MotionEvent) {
        // leave empty
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
        // leave empty
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }
}
