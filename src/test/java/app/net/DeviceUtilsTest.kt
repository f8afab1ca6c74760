/*
 * Robolectric tests of DeviceUtils: how URL hosts key the request header, that the encrypted sign
 * carries the device id, time and version, how the device id is chosen from the stored preference,
 * and the device-info and screen-size checks.
 */
package app.net

import android.content.res.Configuration
import android.os.Build
import androidx.preference.PreferenceManager
import app.device.ChecksumUtils
import app.styleable.ChannelManager
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Positions in the stored source string; idFrom takes the character at each, in this order,
     * and encodes the result to get the expected device id.
     */
    private val picks = listOf(25, 28, 55, 5, 3, 52, 8, 33, 47, 45, 35, 39, 13, 46, 15, 43, 19, 58)

    private fun idFrom(source: String) = IdEncoder.encode(picks.map { source[it] }.joinToString(""))

    private fun storedId(id: String) {
        // commit writes at once so the next read sees the value; clearing deviceId lets
        // initDeviceId choose again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_UUID_FOR_DEVICE_ID", id).commit()
        ChannelManager.deviceId = ""
    }

    @Test
    fun theHeadIsOneEntryKeyedByTheHostWhosePorts80And443Drop() {
        // Ports 80 and 443 are dropped from the host key while 8080 is kept, and the header map
        // has exactly one key, a fixed prefix plus that host.
        assertEquals(DeviceUtils.getUrlHost("http://h.example/"), DeviceUtils.getUrlHost("http://h.example:80/a"))
        assertEquals(DeviceUtils.getUrlHost("http://h.example/"), DeviceUtils.getUrlHost("https://h.example:443/b"))
        assertNotEquals(DeviceUtils.getUrlHost("http://h.example/"), DeviceUtils.getUrlHost("http://h.example:8080/"))

        val head = DeviceUtils.getEnhancedHead("pwd", "http://h.example/")
        assertEquals(setOf("850ff842157908338901679d4a" + DeviceUtils.getUrlHost("http://h.example/")), head.keys)
    }

    @Test
    fun theSignDecryptsToTheDeviceIdTimeAndVersion() {
        storedId("")
        val sign = DeviceUtils.getEncryptedSign("pwd")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("MD5").digest("pwd".toByteArray()), "AES"))
        // The sign is hex, so chunked(2) turns "0a1f" into the bytes 0x0a and 0x1f; these are
        // decrypted with AES under the 16-byte MD5 of the password and split on "|".
        val fields = String(cipher.doFinal(sign.chunked(2).map { it.toInt(16).toByte() }.toByteArray())).split("|")

        assertEquals(listOf("ce93f1e7955e0c6c9c00ab8de7", ChannelManager.deviceId), fields.take(2))
        // Field 2 is Unix seconds and must be within 5 of now.
        assertTrue(Math.abs(fields[2].toLong() - System.currentTimeMillis() / 1000) < 5)
        assertEquals(listOf("szmjapp", "1.0"), fields.drop(3))
    }

    @Test
    fun initDeviceIdHonoursAWellFormedStoredIdOnce() {
        val stored = "0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqr"
        storedId(stored)
        DeviceUtils.initDeviceId()
        assertEquals(idFrom(stored), ChannelManager.deviceId)
        // Changing the preference afterwards is ignored, so the id is read only once per reset.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_UUID_FOR_DEVICE_ID", "other").commit()
        DeviceUtils.initDeviceId()
        assertEquals(idFrom(stored), ChannelManager.deviceId)

        storedId("NOT-WELL-FORMED")
        DeviceUtils.initDeviceId()
        // A stored value in the wrong shape falls back to getDeviceIdFallback(0).
        assertEquals(idFrom(DeviceUtils.getDeviceIdFallback(0)), ChannelManager.deviceId)
    }

    @Test
    fun deviceInfoAndScreenSizeComeFromTheDevice() {
        val info = DeviceUtils.getDeviceInfo()
        // Fifteen digits beginning with 35, whose third character is Build.BOARD's checksum mod
        // 10; a checksum of 123 gives '3'.
        assertTrue(info.matches(Regex("35\\d{13}")))
        assertEquals('0' + ChecksumUtils.checksum(Build.BOARD) % 10, info[2])

        // Copies the configuration with only screenLayout changed, so NORMAL and XLARGE can both
        // be tried on one app.
        fun sized(size: Int) = app.createConfigurationContext(Configuration(app.resources.configuration).apply { screenLayout = size })
        assertFalse(DeviceUtils.isLargeScreen(sized(Configuration.SCREENLAYOUT_SIZE_NORMAL)))
        assertTrue(DeviceUtils.isLargeScreen(sized(Configuration.SCREENLAYOUT_SIZE_XLARGE)))
    }
}
