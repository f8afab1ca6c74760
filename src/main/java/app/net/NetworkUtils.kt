/*
 * Answers two network questions for the app: whether the active connection runs over Wi-Fi,
 * cellular, Ethernet or VPN, read from the application context's ConnectivityManager, and, for
 * non-http download addresses, it resets the default HTTPS socket factory to a fresh TLS context.
 * Neither method keeps state of its own, but the second changes HttpsURLConnection's static
 * default for every connection opened after it.
 */
package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.dravenex.szmj.MyApp

object NetworkUtils {
    private const val TAG = "MyNetwork"
    /**
     * 网络是否可用
     */
    fun isNetworkAvailable(): Boolean {
        val connectivity = MyApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var result = false
        // API 23 and later check NetworkCapabilities, and older devices fall back to the
        // NetworkInfo type. A missing active network or missing capabilities returns false early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivity.activeNetwork ?: return result
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return result

            result =
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } else {
            val activeNetwork = connectivity.activeNetworkInfo ?: return result
            if (activeNetwork.type == ConnectivityManager.TYPE_WIFI || activeNetwork.type == ConnectivityManager.TYPE_MOBILE ||
                activeNetwork.type == ConnectivityManager.TYPE_ETHERNET || activeNetwork.type == ConnectivityManager.TYPE_VPN
            ) {
                result = true
            }
        }
        return result
    }


    /**
     * 非http地址时，安装使用系统默认证书校验的默认SSL工厂
     */
    fun installDefaultSslFactory(downUrl: String) {
        // Only the exact protocol "http" skips the reset, and https or any other scheme goes on.
        // URL is built outside the try, so a malformed address throws to the caller.
        if (URL(downUrl).protocol == "http") return
        try {
            val sc = SSLContext.getInstance("TLS")
            // Null key and trust managers make init use the platform's default ones.
            sc.init(null, null, SecureRandom())
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
