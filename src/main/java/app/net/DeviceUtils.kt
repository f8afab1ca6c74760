/*
 * Builds a one-entry request header whose key joins the result of resolve() on a fixed string with
 * a host tag from getUrlHost, and whose value is an encrypted signature from getEncryptedSign. The
 * signature needs the shared ChannelManager.deviceId, so getEncryptedSign calls initDeviceId
 * first. That method fills the field only while it is blank, using a stored preference or a
 * Build-property hash. It picks 18 characters at fixed positions and stores the IdEncoder result,
 * so later calls reuse the same ID.
 */
package app.net

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import androidx.preference.PreferenceManager
import app.device.ChecksumUtils
import app.styleable.ChannelManager
import app.styleable.PortList
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.R
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.HashMap

object DeviceUtils {
    // 获取增强请求头
    @JvmStatic
    fun getEnhancedHead(pwd: String, url: String): HashMap<String, String> {
        // The header key depends on the URL's host, so different hosts get different header names.
        val realHeadKey = "850ff842157908338901679d4a".resolve() + getUrlHost(url)
        val sign = getEncryptedSign(pwd)
        Logger.d("DeviceUtils -> getEnhancedHead: [$realHeadKey, $sign]")
        return hashMapOf(realHeadKey to sign)
    }

    // 设备信息的MD5十六进制字符串，失败时返回空串
    private fun getDeviceHash(): String {
        return try {
            val digester = MessageDigest.getInstance("MD5")
            val source = getDeviceInfo()
            digester.update(source.toByteArray(), 0, source.length)
            // Each byte is masked to 0..255 and zero-padded to two hex digits, so the 16-byte MD5
            // becomes 32 characters; byte 0x0A becomes "0a".
            digester.digest().joinToString("") { b ->
                val byteInt: Int = b.toInt() and 255
                buildString {
                    if (byteInt <= 15) {
                        append("0")
                    }
                    append(Integer.toHexString(byteInt))
                }
            }
        } catch (e: NoSuchAlgorithmException) {
            // The empty string returned here is the failure signal that getDeviceIdFallback checks
            // for.
            e.printStackTrace()
            ""
        }
    }

    fun getUrlHost(url: String): String {
        val uri = Uri.parse(url)
        // For ports in PortList only the host is used; otherwise the authority keeps the port, so
        // "h:8080" and "h" give different tags.
        val authority = if (uri.port in PortList.getPorts()) {
            uri.host
        } else {
            uri.authority
        }
        return UrlUtils.md5Suffix(
            "(" + "f7dc9611a16696cccbe7ed04700108e563".resolve() + "|" + authority,
            8
        )
    }

    fun getEncryptedSign(pwd: String): String {
        initDeviceId()
        // Unix seconds as a string: 1234567 ms becomes "1234".
        val currentTime = (Date().time / 1000).toString()
        // The plaintext joins the fields with "|", and pwd is passed to Encryptor as its first
        // argument.
        return Encryptor.encrypt(
            pwd,
            "ce93f1e7955e0c6c9c00ab8de7".resolve() + "|" + ChannelManager.deviceId + "|" + currentTime + "|" + "szmjapp" + "|" + MyApp.appContext.getString(
                R.string.version_name
            )
        )
    }

    // 由设备信息哈希生成备用设备ID
    fun getDeviceIdFallback(i: Int): String {
        val deviceId: String
        val deviceHash = getDeviceHash()
        // A failed hash yields this fixed 72-character string.
        if (deviceHash.isEmpty()) {
            deviceId = "1234567890abcdefghijklmnopqrstuvwxyz1234567890abcdefghijklmnopqrstuvwxyz"
        } else {
            val digester = MessageDigest.getInstance("MD5")
            digester.update(deviceHash.toByteArray())
            // 32 hex chars of the device hash followed by the MD5 of that hash in hex; BigInteger
            // drops leading zeros, so the total is at most 64 characters.
            deviceId = deviceHash + BigInteger(1, digester.digest()).toString(16)
        }
        return deviceId
    }

    // 获取屏幕尺寸信息
    fun getDisplayMetrics(ctx: Context): DisplayMetrics {
        return ctx.resources.displayMetrics
    }

    // 获取设备信息
    fun getDeviceInfo(): String {
        // "35" followed by 13 terms, one per Build property, each a checksum reduced mod 10; if
        // the first supported ABI is null or empty, the length of CPU_ABI is used for that term
        // instead.
        return "35${ChecksumUtils.checksum(Build.BOARD) % 10}${ChecksumUtils.checksum(Build.BRAND) % 10}${
            (if (Build.SUPPORTED_ABIS[0].isNullOrEmpty()) {
                Build.CPU_ABI.length
            } else {
                ChecksumUtils.checksum(Build.SUPPORTED_ABIS[0])
            }) % 10
        }${ChecksumUtils.checksum(Build.DEVICE) % 10}${ChecksumUtils.checksum(Build.DISPLAY) % 10}${ChecksumUtils.checksum(Build.HOST) % 10}${ChecksumUtils.checksum(Build.ID) % 10}${ChecksumUtils.checksum(Build.MANUFACTURER) % 10}${ChecksumUtils.checksum(Build.MODEL) % 10}${ChecksumUtils.checksum(Build.PRODUCT) % 10}${ChecksumUtils.checksum(Build.TAGS) % 10}${ChecksumUtils.checksum(Build.TYPE) % 10}${ChecksumUtils.checksum(Build.USER) % 10}"
    }

    // 判断是否为大屏设备
    fun isLargeScreen(ctx: Context) =
        (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    // 初始化设备ID
    fun initDeviceId(i: Int = 0) {
        // Runs only while the shared ID is blank, so the work happens once per process unless the
        // field is cleared.
        if (ChannelManager.deviceId.isBlank()) {
            val uuidForDevice = PreferenceManager.getDefaultSharedPreferences(
                MyApp.appContext
            ).getString("PREF_UUID_FOR_DEVICE_ID", "") as String
            // The stored value must be lowercase alphanumeric, and its resolve() result must be
            // exactly 64 characters when i is 0 or 32 otherwise; any other case uses
            // getDeviceIdFallback.
            val storedId = uuidForDevice.takeIf { it.isNotEmpty() && it.matches(Regex("[a-z0-9]+")) }
                ?.let { uuid ->
                    uuid.resolve()
                        .takeIf { it.isNotEmpty() && it.matches(Regex("[a-z0-9]{${if (i == 0) 64 else 32}}")) }
                        ?: getDeviceIdFallback(i)
                }
                ?: getDeviceIdFallback(i)

            val defaultDeviceId =
                "1234567890abcdefghijklmnopqrstuvwxyz1234567890abcdefghijklmnopqrstuvwxyz"
            var finalDeviceId = storedId
            if (finalDeviceId.isBlank()) {
                finalDeviceId = defaultDeviceId
            }
            // 保证长度足够按固定位置取字符
            if (finalDeviceId.length < 60) {
                finalDeviceId += defaultDeviceId
            }
            // 按固定位置抽取字符组成设备ID
            val pickedId =
                finalDeviceId.substring(25, 26) + finalDeviceId.substring(
                    28,
                    29
                ) + finalDeviceId.substring(55, 56) + finalDeviceId.substring(
                    5,
                    6
                ) + finalDeviceId.substring(3, 4) + finalDeviceId.substring(
                    52,
                    53
                ) + finalDeviceId.substring(8, 9) + finalDeviceId.substring(
                    33,
                    34
                ) + finalDeviceId.substring(47, 48) + finalDeviceId.substring(
                    45,
                    46
                ) + finalDeviceId.substring(35, 36) + finalDeviceId.substring(
                    39,
                    40
                ) + finalDeviceId.substring(13, 14) + finalDeviceId.substring(
                    46,
                    47
                ) + finalDeviceId.substring(15, 16) + finalDeviceId.substring(
                    43,
                    44
                ) + finalDeviceId.substring(19, 20) + finalDeviceId.substring(
                    58,
                    59
                )
            Logger.d("DeviceUtils[0]: $pickedId")
            // Storing the encoded ID makes the blank check above skip on later calls.
            ChannelManager.deviceId = IdEncoder.encode(pickedId)
            Logger.d("DeviceUtils[1]: ${ChannelManager.deviceId}")
        }
    }
}
