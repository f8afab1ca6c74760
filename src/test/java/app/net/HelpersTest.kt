/*
 * Robolectric tests of the small helpers: QR code image files, date arithmetic and parsing,
 * inflating deflated bytes, font-scaled contexts and resources, network availability by transport,
 * and the default HTTPS socket factory. Each test drives a helper through the framework
 * Robolectric provides and checks a visible result: a file on disk, a toast, a shadowed system
 * service or a static default.
 */
package app.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.util.Calendar
import java.util.zip.Deflater
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun qrCodeIsSavedShownAndReadableBack() {
        val view = ImageView(app)
        // The image is saved under filesDir/qrcode with the given name and shown in the view,
        // whose bitmap is checked below to be 128 pixels wide.
        QrCodeUtil.showQrCode("https://h.example/app", true, view, "code.jpg")

        val file = File(app.filesDir, "qrcode/code.jpg")
        val bitmap = BitmapFactory.decodeFile(file.path)
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // The saved file is decoded with ZXing; PURE_BARCODE tells the reader the image holds only
        // the code.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        assertEquals("https://h.example/app", text)
        assertEquals(128, (view.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)

        // Empty content shows the error toast and writes no file.
        QrCodeUtil.showQrCode("", false, view, "none.jpg")
        assertEquals("二维码连接无效！", ShadowToast.getTextOfLatestToast())
        assertFalse(File(app.filesDir, "qrcode/none.jpg").exists())
    }

    @Test
    fun datesAddParseAndFormat() {
        val jan31 = DateUtils.parseDate("2024-01-31", DateUtils.isoDateFormat)!!
        // addDays crosses month and year edges: Jan 31 plus 1 is Feb 1, and minus 31 is Dec 31 of
        // the year before.
        assertEquals("2024-02-01", DateUtils.formatDate(DateUtils.addDays(jan31, 1), DateUtils.isoDateFormat))
        assertEquals("2023-12-31", DateUtils.formatDate(DateUtils.addDays(jan31, -31), DateUtils.isoDateFormat))
        assertEquals("2024-01-31", DateUtils.formatDate(jan31, DateUtils.isoDateFormat))
        assertNull(DateUtils.parseDate("bad", DateUtils.isoDateFormat))
        // A failed parse gives null from parseDate but 0 from parseMillis.
        assertEquals(0L, DateUtils.parseMillis("bad", DateUtils.dateTimeFormat))
        val millis = DateUtils.parseMillis("2024-03-04 05:06:07", DateUtils.dateTimeFormat)
        assertEquals("2024/03/04,05:06:07.00", DateUtils.formatMillis(millis, DateUtils.dateTimeMillisFormat))
        // Calendar months count from 0, so the parsed "03" must come out as MARCH.
        assertEquals(Calendar.MARCH, Calendar.getInstance().apply { timeInMillis = millis }.get(Calendar.MONTH))
    }

    @Test
    fun inflateRoundTripsDeflatedDataAndRejectsOther() {
        // 15 characters repeated 200 times make 3000 bytes, which one deflate call compresses into
        // the 4096-byte buffer; copyOf then trims to the bytes written.
        val data = "hello, inflate ".repeat(200).toByteArray()
        val deflater = Deflater().apply { setInput(data); finish() }
        val buffer = ByteArray(4096)
        val packed = buffer.copyOf(deflater.deflate(buffer))
        assertArrayEquals(data, InflateUtils.inflate(packed))
        // Bytes that are not deflate data give an empty array rather than an exception.
        assertEquals(0, InflateUtils.inflate(byteArrayOf(1, 2, 3, 4)).size)
    }

    @Test
    fun fontScaleIsAppliedToTheReturnedContext() {
        assertNull(FontScaleHelper.wrapWithFontScale(null))
        assertEquals(1.5f, FontScaleHelper.wrapWithFontScale(app, 1.5f)!!.resources.configuration.fontScale)
        val resources = app.createConfigurationContext(app.resources.configuration).resources
        // Resources already at the requested scale come back as the same object; another scale
        // builds new resources and leaves the original at 1.
        assertSame(resources, FontScaleHelper.getResourcesWithFontScale(app, resources, resources.configuration.fontScale))
        val scaled = FontScaleHelper.getResourcesWithFontScale(app, resources, 2f)
        assertNotSame(resources, scaled)
        assertEquals(2f, scaled.configuration.fontScale)
        assertEquals(1f, resources.configuration.fontScale)
    }

    @Test
    fun networkIsAvailableByTransportAndHttpKeepsTheSslFactory() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Replaces the active network's capabilities with ones holding only the given transport
        // type.
        fun transport(type: Int) = shadowOf(manager).setNetworkCapabilities(manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(type) })
        transport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        // Bluetooth alone does not count as available; Wi-Fi does.
        assertFalse(NetworkUtils.isNetworkAvailable())
        transport(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(NetworkUtils.isNetworkAvailable())

        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // An http URL leaves the default SSL socket factory as it was; an https URL replaces it.
        NetworkUtils.installDefaultSslFactory("http://h.example/")
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory())
        NetworkUtils.installDefaultSslFactory("https://h.example/")
        assertNotSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory())
    }
}
