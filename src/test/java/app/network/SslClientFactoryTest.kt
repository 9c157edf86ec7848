/*
 * Serves HTTPS from a MockWebServer with a certificate the test creates for one host name. It
 * checks that both SslClientFactory's client and the process-wide HttpsURLConnection default
 * refuse the handshake. It also checks that the client's host name verifier accepts the
 * certificate's name but, like the default verifier, rejects another.
 */
package app.network

import java.lang.reflect.Proxy
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import okhttp3.Dns
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The client that SyncApi builds on: server certificates and host names are checked. */
class SslClientFactoryTest {
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("acmesync.test").build()
    private val server = MockWebServer().apply {
        // The false makes the server answer directly instead of acting as a tunnelling proxy.
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        enqueue(MockResponse().setBody("ok"))
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun anUntrustedCertificateIsRefusedByTheClientAndByTheProcessDefault() {
        // The DNS override sends the certificate's host name to loopback, so the request reaches
        // the mock server under a name the certificate lists, and the handshake fails on the
        // certificate itself.
        val client = SslClientFactory().createClient().dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        }).build()
        val url = server.url("/").newBuilder().host("acmesync.test").build()
        assertThrows(SSLHandshakeException::class.java) { client.newCall(Request.Builder().url(url).build()).execute() }
        // A raw socket skips the host name check, so this failure comes from the certificate chain
        // alone.
        val socket = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket("localhost", server.port) as SSLSocket
        assertThrows(SSLHandshakeException::class.java) { socket.startHandshake() }
    }

    @Test
    fun aKnownHostPartIsNotEnoughWhenTheCertificateNamesAnotherHost() {
        val verifier = SslClientFactory().createClient().build().hostnameVerifier
        // The proxy session returns the test certificate from getPeerCertificates and null from
        // every other method.
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SSLSession::class.java)) { _, method, _ ->
            if (method.name == "getPeerCertificates") arrayOf(cert.certificate) else null
        } as SSLSession
        assertTrue(verifier.verify("acmesync.test", session))
        assertFalse(verifier.verify("maps.example.org", session))
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("maps.example.org", session))
    }
}
