/*
 * Builds a Retrofit client with two POST calls that upload to fixed relative paths under a given
 * base address. Credentials and identifiers travel as request headers. The scalars converter
 * passes String bodies through unchanged and returns the raw reply as Call<String>.
 */
package api

import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Upload endpoints of a GPS server; bodies are JSON text sent as plain strings.
 */
interface ApiClient {
    @POST(TRACKS_PATH)
    fun postTracks(
        @Header("token") token: String,
        @Header("filial_id") filialId: String,
        @Header("project_code") projectCode: String,
        @Body body: String
    ): Call<String>

    @POST(STATUS_PATH)
    fun postStatus(
        @Header("token") token: String,
        @Header("project_code") projectCode: String,
        @Body body: String
    ): Call<String>

    companion object {
        const val TRACKS_PATH = "b/trade/gps:save_tracks"
        const val STATUS_PATH = "b/trade/gps:save_status"

        fun create(baseUrl: String): ApiClient {
            // Retrofit rejects a base address without a trailing slash, and relative paths resolve
            // against its last segment, so a slash is appended when missing.
            val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            return Retrofit.Builder()
                .baseUrl(url)
                .client(OkHttpClient())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(ApiClient::class.java)
        }
    }
}
