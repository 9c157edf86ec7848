/*
 * Defines the Retrofit endpoint that posts a push token to a server, and a companion that builds
 * and caches one client per base URL. On a cache miss, getApi builds an OkHttp client. That client
 * checks certificates against the platform trust store through PlatformTrustManager and checks
 * host names through TrustedHostVerifier. The cache and LOCK are shared by all callers. Building a
 * client also replaces the process-wide default SSL socket factory.
 */
package app.push2

import android.annotation.SuppressLint
import android.text.TextUtils
import app.network.StringSearch
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Header
import retrofit2.http.POST
import okhttp3.OkHttpClient
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal interface PushTokenApi {
    /**
     * The path resolves against the base URL given to getApi. The token goes in a header, and the
     * push token is sent as the raw body by the scalars converter.
     */
    @POST("b/core/m:save_push_token")
    fun saveToken(
        @Header("token") token: String,
        @retrofit2.http.Body pushToken: String
    ): Call<String>

    companion object PushTokenApiProvider {

        private val LOCK = Any()
        private val clients = ConcurrentHashMap<String?, PushTokenApi>()

        // Validates certificates with the platform's default trust store; hosts are further restricted by TrustedHostVerifier.
        class PlatformTrustManager : X509TrustManager {
            private val delegate: X509TrustManager =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
                    init(null as KeyStore?)
                    // Calling init with a null KeyStore loads the system's default trusted
                    // certificates. If no X509 trust manager exists, first() throws, and
                    // createHttpClientBuilder's catch turns that into a plain builder.
                    trustManagers.filterIsInstance<X509TrustManager>().first()
                }

            override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) =
                delegate.checkClientTrusted(certs, authType)
            override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) =
                delegate.checkServerTrusted(certs, authType)
            override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
        }

        @SuppressLint("CustomX509TrustManager", "SSLSocketFactory")
        private fun createHttpClientBuilder(): OkHttpClient.Builder {
            return try {
                val trustManager = PlatformTrustManager()
                val trustManagers = arrayOf<TrustManager>(trustManager)

                val sslContext: SSLContext =
                    SSLContext.getInstance("TLS").apply {
                        init(null, trustManagers, SecureRandom())
                    }

                // Setting the default factory affects every HttpsURLConnection in the process, not
                // just this client.
                sslContext.socketFactory.let { sslSocketFactory ->
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory)

                    OkHttpClient.Builder().apply {
                        sslSocketFactory(sslSocketFactory, trustManager)
                        // OkHttp runs this check on each new connection after the certificate
                        // chain passes PlatformTrustManager; a false result fails the call.
                        hostnameVerifier(this@PushTokenApiProvider::hostnameVerifierClient)
                    }
                }
            } catch (e: Exception) {
                // After any setup failure, the builder uses OkHttp's own default TLS and host name
                // checks, so the marker restriction no longer applies.
                e.printStackTrace()
                OkHttpClient.Builder()
            }
        }

        // Accepts only hosts that pass the platform's host name verification and whose name contains one of the known server markers.
        private object TrustedHostVerifier : (String, SSLSession) -> Boolean {
            override fun invoke(hostname: String, session: SSLSession): Boolean {
                // Standard certificate-to-name matching runs first, so a marker alone never
                // accepts a mismatched certificate.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                    return false
                }
                return StringSearch.run {
                    contains(hostname, "192.168.10.10") ||
                            contains(hostname, "examplecorp") ||
                            contains(hostname, "exampleapp")
                }
            }
        }


        private fun hostnameVerifierDefault(
            host: String,
            sslSession: SSLSession
        ): Boolean {
            return TrustedHostVerifier.invoke(host, sslSession)
        }

        private fun hostnameVerifierClient(
            host: String,
            sslSession: SSLSession
        ): Boolean {
            return TrustedHostVerifier.invoke(host, sslSession)
        }

        // Empty input throws RuntimeException before the cache is consulted.
        fun getApi(serverUrl: String): PushTokenApi {
            if (TextUtils.isEmpty(serverUrl)) {
                throw RuntimeException("serverUrl is empty")
            }

            // Retrofit requires a base URL that ends in a slash, so one is appended when missing.
            val url = if (serverUrl.endsWith("/")) {
                serverUrl
            } else {
                "$serverUrl/"
            }

            // The first lookup takes no lock. Only a miss enters LOCK, where a client is built and
            // stored, and the stored entry is returned.
            val client = clients[url]
            if (client == null) {
                synchronized(LOCK) {
                    clients[url] = Retrofit.Builder()
                        .baseUrl(url)
                        .client(createHttpClientBuilder().build())
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(PushTokenApi::class.java)

                    return clients[url]!!
                }
            } else {
                return client
            }
        }

    }
}
