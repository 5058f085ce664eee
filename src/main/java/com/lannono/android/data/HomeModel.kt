/*
 * Sends four account POST calls (avatar list, homepage, profile, settings) to the server at
 * AppConst.BASE_URL and reports each outcome through a Kotlin callback. The init block builds one
 * Retrofit instance that all the do...Request methods share. Each method wraps its arguments in a
 * request data class, serializes it with Gson into a JSON body, gets a HomepageInterface proxy and
 * enqueues the call asynchronously. Gson parses each reply into the matching response class. The
 * outcome is reduced to status 0 with data, or -1 with nulls.
 */
package com.lannono.android.data

import com.google.gson.Gson
import com.lannono.android.AppConst
import com.lannono.android.data.model.Account
import com.lannono.android.data.model.MyMoment
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

class HomeModel {
    /**
     * Set once in init, so it is non-null after construction. If it were null, the safe calls
     * below would skip the request and the callback would never fire.
     */
    private var retrofit:Retrofit? = null

    init{
        // BASIC level logs only the request and response lines, not headers or bodies.
        val interceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)
        val okHttpClient = OkHttpClient.Builder().addInterceptor(interceptor).build()

        retrofit = Retrofit.Builder()
            .baseUrl(AppConst.BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Each path is resolved against BASE_URL, and every endpoint takes a raw body built by the
     * caller rather than a converted object.
     */
    interface HomepageInterface {
        @POST("account/avatar_list")
        fun getAvatarList(@Body body: RequestBody):Call<AvatarListResponse>

        @POST("account/homepage")
        fun getHomepage(@Body body: RequestBody):Call<HomepageResponse>

        @POST("account/profile")
        fun getProfile(@Body body: RequestBody):Call<ProfileResponse>

        @POST("account/setting")
        fun saveSetting(@Body body: RequestBody):Call<SaveSettingResponse>
    }

    /**
     * Gson serializes property names as JSON keys, for example
     * {"phone":..,"vcode":..,"accountId":..}. This request carries vcode where the others carry
     * token.
     */
    data class HomepageRequest(
        val phone: String,
        val vcode: String,
        val accountId: Int
    )

    /**
     * Same shape as ProfileResponse. status 0 is the only value treated as success below.
     */
    data class HomepageResponse(
        val account: Account,
        val moments: List<MyMoment>,
        val status: Int
    )

    data class ProfileRequest(
        val phone: String,
        val token: String,
        val accountId: Int,
        val profileId: Int
    )

    data class ProfileResponse(
        val account: Account,
        val moments: List<MyMoment>,
        val status: Int
    )

    data class AvatarListRequest(
        val phone: String,
        val token: String,
        val accountId: Int
    )

    data class AvatarListResponse(
        val avatars: List<String>,
        val status: Int
    )

    data class SaveSettingRequest(
        val phone: String,
        val token: String,
        val accountId: Int,
        val name: String,
        val saying: String,
        val avatar: String
    )

    data class SaveSettingResponse(
        val status: Int
    )

    /**
     * On success the callback gets status 0 and the server's account and moments. On every other
     * outcome it gets -1 and nulls. It runs asynchronously, after this method has returned.
     */
    fun doHomepageRequest(phone: String, vcode: String, accountId: Int, callback: (status: Int, account: Account?, moments: List<MyMoment>?) -> Unit){
        /**
         * A new proxy is created on every call. The Retrofit instance and its OkHttp client are
         * reused.
         */
        val homepageInterface = retrofit?.create(HomepageInterface::class.java)
        val request = HomepageRequest(phone, vcode, accountId)
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        /**
         * The body content is the Gson JSON of the request, tagged as JSON with UTF-8.
         */
        val requestBody = FormBody.create(mediaType, Gson().toJson(request))

        val getHomepageCall:Call<HomepageResponse>? = homepageInterface?.getHomepage(requestBody)
        getHomepageCall?.enqueue(object: Callback<HomepageResponse>{
            // Network or parsing failures land here, with no response object to inspect.
            override fun onFailure(call: Call<HomepageResponse>, t: Throwable) {
                callback(-1, null, null)
            }

            override fun onResponse(call: Call<HomepageResponse>, response: Response<HomepageResponse>) {
                // body() is null for non-2xx HTTP codes. For example, an HTTP 500 reply goes to
                // the else branch.
                val homepageResponse = response.body()
                // A parsed reply with status 3 also yields -1, so the caller cannot tell a server
                // error code from a network failure.
                if(homepageResponse != null && homepageResponse.status == 0){
                    callback(0, homepageResponse.account, homepageResponse.moments)
                }
                else{
                    callback(-1, null, null)
                }
            }
        })
    }

    /**
     * Same flow as doHomepageRequest, but authenticated with token and asking for profileId's data
     * on behalf of accountId.
     */
    fun doProfileRequest(phone: String, token: String, accountId: Int, profileId: Int, callback: (status: Int, account: Account?, moments: List<MyMoment>?) -> Unit){
        val homepageInterface = retrofit?.create(HomepageInterface::class.java)
        val request = ProfileRequest(phone, token, accountId, profileId)
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val requestBody = FormBody.create(mediaType, Gson().toJson(request))

        val getProfileCall = homepageInterface?.getProfile(requestBody)
        getProfileCall?.enqueue(object: Callback<ProfileResponse> {
            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                callback(-1, null, null)
            }

            override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                val profileResponse = response.body()
                if(profileResponse != null && profileResponse.status == 0){
                    callback(0, profileResponse.account, profileResponse.moments)
                }
                else{
                    callback(-1, null, null)
                }
            }
        })
    }

    /**
     * On success the callback receives the avatars list from the server. Otherwise it receives -1
     * and null.
     */
    fun doAvatarListRequest(phone: String, token: String, accountId: Int, callback: (status: Int, avatars: List<String>?) -> Unit){
        val homepageInterface = retrofit?.create(HomepageInterface::class.java)
        val request = AvatarListRequest(phone, token, accountId)
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val requestBody = FormBody.create(mediaType, Gson().toJson(request))

        val getAvatarListCall = homepageInterface?.getAvatarList(requestBody)
        getAvatarListCall?.enqueue(object: Callback<AvatarListResponse> {
            override fun onFailure(call: Call<AvatarListResponse>, t: Throwable) {
                callback(-1, null)
            }

            override fun onResponse(call: Call<AvatarListResponse>, response: Response<AvatarListResponse>) {
                val avatarListResponse = response.body()
                if(avatarListResponse != null && avatarListResponse.status == 0){
                    callback(0, avatarListResponse.avatars)
                }
                else{
                    callback(-1, null)
                }
            }
        })
    }

    /**
     * Sends all three editable fields (name, saying, avatar) together. The callback reports only 0
     * for success or -1 for failure, with no data.
     */
    fun doSaveSettingRequest(phone: String, token: String, accountId: Int, name: String, saying: String, avatar: String, callback: (status: Int) -> Unit){
        val homepageInterface = retrofit?.create(HomepageInterface::class.java)
        val request = SaveSettingRequest(phone, token, accountId, name, saying, avatar)
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val requestBody = FormBody.create(mediaType, Gson().toJson(request))

        val saveSettingCall = homepageInterface?.saveSetting(requestBody)
        saveSettingCall?.enqueue(object: Callback<SaveSettingResponse> {
            override fun onFailure(call: Call<SaveSettingResponse>, t: Throwable) {
                callback(-1)
            }

            override fun onResponse(call: Call<SaveSettingResponse>, response: Response<SaveSettingResponse>) {
                val saveSettingResponse = response.body()
                // A successful HTTP reply still counts as failure unless its status field is 0.
                if(saveSettingResponse != null && saveSettingResponse.status == 0){
                    callback(0)
                }
                else{
                    callback(-1)
                }
            }
        })
    }
}
