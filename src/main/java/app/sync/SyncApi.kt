/*
 * Declares two Retrofit POST endpoints that send a plain-text body with token, project code and
 * filial headers and return the raw response text. getApi keeps one built API per server URL. It
 * normalises the URL, builds the client on first use from SslClientFactory with its own logging
 * and timeouts, and returns the cached proxy on later calls.
 */
package app.sync

import app.network.SslClientFactory
import com.google.gson.GsonBuilder
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

interface SyncApi {
    @Headers("Content-Type: text/plain")
    @POST("b/core/mt/sync:sync")
    fun sync(
        @Header("token")token:String,
        @Header("project_code")project_code:String,
        @Header("filial_id")filial_id:Int,
        @Body body:String
    ): Call<String>
    @Headers("Content-Type: text/plain")
    @POST("b/core/mt/extra_sync:extra_sync")
    fun extraSync(
        @Header("token")token:String,
        @Header("project_code")project_code:String,
        @Header("filial_id")filial_id:Int,
        @Body body:String
    ): Call<String>

    companion object {
        private val instances:MutableMap<String,SyncApi> = mutableMapOf()

        fun getApi(serverUrl: String): SyncApi {
            var fixedUrl = serverUrl
            // Retrofit rejects a base URL that does not end in a slash, and normalising before the
            // lookup also lets a URL with and without the trailing slash share one cached
            // instance.
            if (!fixedUrl.endsWith("/"))
                fixedUrl+="/"

            if (!instances.containsKey(fixedUrl)) {
                val logger = HttpLoggingInterceptor()
                logger.level = HttpLoggingInterceptor.Level.BASIC
                // The five-minute timeouts are set after createClient, so they replace the
                // 30-minute read and 10-second connect values that createClient configured.
                var client = SslClientFactory().createClient()
                    .addInterceptor(logger)
                    .connectTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .callTimeout(5, TimeUnit.MINUTES)
                    .build()
                val jsonSerializer = GsonBuilder().setLenient().create()
                val adapter = Retrofit.Builder()
                    .baseUrl(fixedUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(jsonSerializer))
                    .client(client)
                    .build()
                instances.put(fixedUrl,adapter.create(SyncApi::class.java))
            }
            return instances.getValue(fixedUrl)
        }
    }
}
