// Stand-in for the PDF renderer of the platform (PdfRenderer hands its work to PdfProcessor, which
// needs the native pdfium library that Robolectric lacks). It reads the document, counts its pages
// and takes each page's size from its /MediaBox, and renders every page as a blank white page.
// Registered in src/test/resources/robolectric.properties for the tests and the start run.
package hu.jalvera.bdk.stub

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
class ShadowPdfProcessor {
    private var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // Not closed here: PdfRenderer owns the descriptor and closes it
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val objects = text.split("endobj")
        // The box is inherited from the first Pages node only, not from each page's own parent;
        // 612x792 when it has none.
        val inherited = objects.firstOrNull { PAGES.containsMatchIn(it) }?.let { mediaBox(it) } ?: (612 to 792)
        pageSizes = objects.filter { PAGE.containsMatchIn(it) }.map { mediaBox(it) ?: inherited }
    }

    @Implementation
    fun getNumPages(): Int = pageSizes.size

    @Implementation
    fun getPageWidth(pageNum: Int): Int = pageSizes[pageNum].first

    @Implementation
    fun getPageHeight(pageNum: Int): Int = pageSizes[pageNum].second

    @Implementation
    fun renderPage(pageNum: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, renderFormFields: Boolean) {
        bitmap.eraseColor(Color.WHITE)
    }

    @Implementation
    fun retainPage(pageNum: Int) = Unit

    @Implementation
    fun releasePage(pageNum: Int) = Unit

    @Implementation
    fun ensurePdfDestroyed() = Unit

    private fun mediaBox(pdfObject: String): Pair<Int, Int>? =
        MEDIA_BOX.find(pdfObject)?.destructured?.let { (x0, y0, x1, y1) ->
            (x1.toDouble() - x0.toDouble()).toInt() to (y1.toDouble() - y0.toDouble()).toInt()
        }

    private companion object {
        val PAGE = Regex("""/Type\s*/Page(?!s)""")
        val PAGES = Regex("""/Type\s*/Pages""")
        val MEDIA_BOX = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
    }
}
