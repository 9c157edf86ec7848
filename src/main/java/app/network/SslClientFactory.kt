/*
 * Builds an OkHttp client builder whose TLS connections check certificates against the platform
 * default trust store. Host names must pass standard verification and must also contain one of a
 * fixed list of substrings. The same socket factory and verifier are installed as process-wide
 * defaults for HttpsURLConnection, so each call to createClient replaces those defaults. If any
 * step of the setup throws, the exception is printed and a plain builder with OkHttp's defaults is
 * returned instead.
 */
package app.network

import android.annotation.SuppressLint
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

class SslClientFactory {
    fun createClient(): OkHttpClient.Builder {
        return try {
            // Create a trust manager that validates certificate chains against the platform's trust store
            val trustManagers: Array<TrustManager> =
                arrayOf<TrustManager>(PlatformTrustManager())

            // Install the validating trust manager
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustManagers, SecureRandom())

            // Create an ssl socket factory with our validating manager
            val sslSocketFactory = sslContext.socketFactory
            // This has a global effect: every HttpsURLConnection created afterwards in the process
            // uses this socket factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory)

            // Accepts only hosts that pass standard host name verification and whose name contains one of the known parts
            val trustedHostMatcher =
                HostnameVerifier { hostname, session ->
                    println(hostname)
                    // StringSearch matches without regard to case, so a host passes this check
                    // when it verifies for the session and contains one of these parts anywhere in
                    // its name.
                    OkHostnameVerifier.verify(hostname, session) && (StringSearch.contains(hostname, "acmesync")
                            || StringSearch.contains(hostname, "google")
                            || StringSearch.contains(hostname, "acmetime")
                            || StringSearch.contains(hostname, "crashlytics")
                            || StringSearch.contains(hostname, "openstreetmap") || StringSearch.contains(hostname, "openptmap") || StringSearch.contains(
                        hostname,
                        "acmecorp"
                    ) || StringSearch.contains(hostname, "map"))
                }
            HttpsURLConnection.setDefaultHostnameVerifier(trustedHostMatcher)
            val builder = OkHttpClient.Builder()
            // These timeouts are only defaults here; SyncApi.getApi sets its own values
            // afterwards.
            builder.readTimeout(30, TimeUnit.MINUTES)
            builder.connectTimeout(10, TimeUnit.SECONDS)
            // The cast holds because the array's only element is a PlatformTrustManager, which
            // implements X509TrustManager.
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
            builder.hostnameVerifier(trustedHostMatcher)
            builder
        } catch (e: Exception) {
            e.printStackTrace()
            OkHttpClient.Builder()
        }
    }


    // Validates certificates with the platform's default trust store.
    class PlatformTrustManager : X509TrustManager {
        /**
         * Initialising the factory with a null KeyStore loads the system default CA certificates;
         * the first X509 manager it returns does all the checking, and any exception it throws
         * rejects the chain.
         */
        private val delegate: X509TrustManager =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
                init(null as KeyStore?)
                trustManagers.filterIsInstance<X509TrustManager>().first()
            }

        @SuppressLint("TrustAllX509TrustManager")
        override fun checkClientTrusted(
            certs: Array<X509Certificate>,
            authType: String
        ) {
            delegate.checkClientTrusted(certs, authType)
        }

        @SuppressLint("TrustAllX509TrustManager")
        override fun checkServerTrusted(
            certs: Array<X509Certificate>,
            authType: String
        ) {
            delegate.checkServerTrusted(certs, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return delegate.acceptedIssuers
        }
    }
}
