/*
 * Turns a link into a black-and-white QR code bitmap with ZXing, can draw a logo over its centre,
 * saves it as a JPEG in a qrcode folder under the app's files directory, and loads that file into
 * an ImageView. showQrCode drives the flow. It builds the path, decodes the bundled logo when
 * asked, calls saveQrCode at 128 by 128 pixels, and then shows whatever file is at that path.
 */
package app.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.widget.ImageView
import app.ui.showToast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.R

object QrCodeUtil {

    private const val CHARSET_NAME = "utf-8"



    /**
     * 在二维码中间添加Logo图案
     */
    private fun overlayLogo(bitmap: Bitmap?, logo: Bitmap?): Bitmap? {
        // A missing or zero-sized code gives null, while a missing or zero-sized logo returns the
        // code unchanged.
        if (bitmap == null) return null
        if(logo == null) return bitmap

        val qrWidth: Int = bitmap.width
        val qrHeight: Int = bitmap.height
        val logoWidth: Int = logo.width
        val logoHeight: Int = logo.height
        if (qrWidth == 0 || qrHeight == 0) return null
        if (logoWidth == 0 || logoHeight == 0) return bitmap
        //logo缩放到二维码宽度的1/5
        val scaleFactor = 1.0f * qrWidth / 5 / logoWidth


        // Example: a 128-pixel code and a 64-pixel logo give 128 / 5 / 64 = 0.4, so the logo is
        // drawn about 25.6 pixels wide.
        val bmp = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bmp)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            // The logo is placed at its centred offset in unscaled coordinates and scaled about
            // the code's centre, so it stays centred after scaling.
            canvas.scale(scaleFactor, scaleFactor, qrWidth / 2f, qrHeight / 2f)
            canvas.drawBitmap(logo, (qrWidth - logoWidth) / 2f, (qrHeight - logoHeight) / 2f, null)
            canvas.save()
            canvas.restore()
            return bmp
        } catch (e: Exception) {
            e.stackTrace
        }
        return null
    }


    private fun getQrCodePath(fileName: String): String {
        val qrCodePath = MyApp.appContext.filesDir.absolutePath + File.separator + "qrcode/"
        FileHelper.ensureDirectory(qrCodePath)
        return qrCodePath + fileName
    }

    fun showQrCode(link: String, bLogo: Boolean, imageView: ImageView, fileName: String) {
        // An empty link shows a toast and stops before any directory or file work.
        if (link.isNullOrEmpty()) {
            MyApp.appContext.showToast("二维码连接无效！")
            return
        }
        val imagePath = getQrCodePath(fileName)
        var logo: Bitmap? = null
        if(bLogo){
            logo = BitmapFactory.decodeResource(MyApp.appContext.resources, R.drawable.logo_qcode)
        }
        val result = saveQrCode(link, 128, 128, logo, imagePath)
        if (!result) {
            MyApp.appContext.showToast("生成二维码 $fileName 失败！")
        }
        // This runs after a failure toast too, and it decodes whatever file exists at the path, if
        // any.
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath))
    }

    /**
     * 保存二维码
     */
    fun saveQrCode(content: String?, width: Int, height: Int, logo: Bitmap?, filePath: String): Boolean {
        try {
            if (content.isNullOrEmpty()) return false
            val hints = LinkedHashMap<EncodeHintType, Any?>()
            hints[EncodeHintType.CHARACTER_SET] = CHARSET_NAME  //字符转码格式设置
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H  //容错级别设置
            hints[EncodeHintType.MARGIN] = 0  //空白边距设置
            // Level H is ZXing's highest error correction and leaves room for modules covered by
            // the logo. Margin 0 lets the code fill the whole bitmap.
            val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            // Pixels are stored row by row, so module (x, y) lands at y * width + x, which matches
            // setPixels with a stride of width.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (bitMatrix[x, y]) {
                        // Opaque black for set modules, opaque white otherwise.
                        pixels[y * width + x] = Color.BLACK
                    } else {
                        pixels[y * width + x] = Color.WHITE
                    }
                }
            }
            var bitmap: Bitmap? = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap!!.setPixels(pixels, 0, width, 0, 0, width, height)
            if (logo != null) {
                bitmap = overlayLogo(bitmap, logo)
            }
            if (bitmap != null) {
                // use closes the stream, and the result is compress's own success flag. Quality
                // 100 is still lossy JPEG.
                return FileOutputStream(filePath).use { bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            }
            return false
        } catch (e: WriterException) {
            Logger.e("QRCodeUtil", e)
        } catch (e: IOException) {
            Logger.e("QRCodeUtil", e)
        }
        return false
    }
}
