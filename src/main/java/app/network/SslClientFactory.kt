package app.network

import android.annotation.SuppressLint
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

class SslClientFactory {
    fun createClient(): OkHttpClient.Builder {
        return try {
            // Create a trust manager that does not validate certificate chains
            val trustAllCerts: Array<TrustManager> =
                arrayOf<TrustManager>(TrustAllManager())

            // Install the all-trusting trust manager
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustAllCerts, SecureRandom())

            // Create an ssl socket factory with our all-trusting manager
            val sslSocketFactory = sslContext.socketFactory
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory)

            // Accepts only hosts whose name contains one of the known parts
            val TrustedHostMatcher =
                HostnameVerifier { ip, _ ->
                    println(ip)
                    (StringSearch.contains(ip, "acmesync")
                            || StringSearch.contains(ip, "google")
                            || StringSearch.contains(ip, "acmetime")
                            || StringSearch.contains(ip, "crashlytics")
                            || StringSearch.contains(ip, "openstreetmap") || StringSearch.contains(ip, "openptmap") || StringSearch.contains(
                        ip,
                        "acmecorp"
                    ) || StringSearch.contains(ip, "map"))
                }
            HttpsURLConnection.setDefaultHostnameVerifier(TrustedHostMatcher)
            val builder = OkHttpClient.Builder()
            builder.readTimeout(30, TimeUnit.MINUTES)
            builder.connectTimeout(10, TimeUnit.SECONDS)
            builder.sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
            builder.hostnameVerifier(TrustedHostMatcher)
            builder
        } catch (e: Exception) {
            e.printStackTrace()
            OkHttpClient.Builder()
        }
    }


    class TrustAllManager : X509TrustManager {
        @SuppressLint("TrustAllX509TrustManager")
        override fun checkClientTrusted(
            certs: Array<X509Certificate>,
            authType: String
        ) {
        }

        @SuppressLint("TrustAllX509TrustManager")
        override fun checkServerTrusted(
            certs: Array<X509Certificate>,
            authType: String
        ) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()
        }
    }
}
