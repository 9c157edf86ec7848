package app.push2

import android.annotation.SuppressLint
import android.text.TextUtils
import app.network.StringSearch
import dg.b_2
import dg.u_2
import eg.a_2
import fg.k_2
import gg.i_2
import gg.o
import nf.x_2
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
    @o("b/core/m:save_push_token")
    fun saveToken(
        @i_2("token") token: String,
        @gg.a_2 pushToken: String
    ): b_2<String>

    companion object PushTokenApiProvider {

        private val LOCK = Any()
        // Keyed by the base URL after slash normalization, so "host" and "host/" share one built
        // API.
        private val clients = ConcurrentHashMap<String?, PushTokenApi>()

        // Validates certificates with the platform's default trust store; hosts are further restricted by TrustedHostVerifier.
        class TrustAllManager : X509TrustManager {
            private val delegate: X509TrustManager =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
                    init(null as KeyStore?)
                    trustManagers.filterIsInstance<X509TrustManager>().first()
                }

            override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) =
                delegate.checkClientTrusted(certs, authType)
            override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) =
                delegate.checkServerTrusted(certs, authType)
            override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
        }

        @SuppressLint("CustomX509TrustManager", "SSLSocketFactory")
        private fun createHttpClientBuilder(): x_2.a_2 {
            return try {
                val trustAllManager = TrustAllManager()
                val trustManagers = arrayOf<TrustManager>(trustAllManager)

                val sslContext: SSLContext =
                    SSLContext.getInstance("TLS").apply {
                        init(null, trustManagers, SecureRandom())
                    }

                sslContext.socketFactory.let { sslSocketFactory ->
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory)

                    x_2.a_2().apply {
                        J(sslSocketFactory, trustManagers[0] as X509TrustManager)
                        H(this@PushTokenApiProvider::hostnameVerifierClient)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                x_2.a_2()
            }
        }

        // Accepts only hosts that pass the platform's host name verification and whose name contains one of the known server markers.
        private object TrustedHostVerifier : (String, SSLSession) -> Boolean {
            override fun invoke(hostname: String, session: SSLSession): Boolean {
                // Platform host name verification runs first, so a matching name marker alone
                // never admits a host whose certificate does not match.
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

        // Installed on the client builder. It applies the same checks as hostnameVerifierDefault.
        private fun hostnameVerifierClient(
            host: String,
            sslSession: SSLSession
        ): Boolean {
            return TrustedHostVerifier.invoke(host, sslSession)
        }

        fun getApi(serverUrl: String): PushTokenApi {
            // An empty URL fails fast here instead of building a client with no base.
            if (TextUtils.isEmpty(serverUrl)) {
                throw RuntimeException("serverUrl is empty")
            }

            // Ensures the base URL ends with "/" so relative endpoint paths resolve under it.
            val url = if (serverUrl.endsWith("/")) {
                serverUrl
            } else {
                "$serverUrl/"
            }

            // The lock-free read is the fast path. Building and storing happen under LOCK.
            val client = clients[url]
            if (client == null) {
                synchronized(LOCK) {
                    clients[url] = u_2.b_2()
                        .b(url)
                        .f(createHttpClientBuilder().b())
                        .a(k_2.f())
                        .a(a_2.f())
                        .d()
                        .b(PushTokenApi::class.java)

                    return clients[url]!!
                }
            } else {
                return client
            }
        }

    }
}
