/*
 * Wraps five activity endpoints of a JSON-over-POST server, covering recommendations, detail with
 * remarks, joining, posting a remark and the notice list. The init block builds one Retrofit
 * instance, which every request method shares. Each method serializes its request data class with
 * Gson, sends it asynchronously through a proxy of ActivitiesInterface, and reports back through a
 * plain Kotlin callback. Most methods send 0 plus the payload only when a body arrived with status
 * 0, and -1 with nulls otherwise. The remark method instead passes the server's status through.
 */
package com.lannono.android.data

import com.google.gson.Gson
import com.lannono.android.AppConst
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

class ActivitiesModel {
    /**
     * Assigned only in init, so it is set before any request method can run; each method reaches
     * it through ?. and would skip the request, never calling its callback, if it were null.
     */
    private var retrofit: Retrofit? = null

    init {
        // BASIC logs only the request and response lines with sizes, not headers or bodies, so
        // phone numbers, tokens and ID fields in the JSON bodies are not written to the log.
        val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        retrofit = Retrofit.Builder()
            .baseUrl(AppConst.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Gson uses the property names as JSON keys, so this is sent as
     * {"phone":…,"vcode":…,"accountId":…}, and renaming a property changes the wire format.
     */
    data class RecommendRequest(val phone: String, val vcode: String, val accountId: Int)
    /**
     * Gson fills these by reflection, so a missing key leaves the field null despite its non-null
     * Kotlin type; the key must stay spelled activitys to match the server.
     */
    data class RecommendResponse(val activitys: List<com.lannono.android.data.model.ActivityInfo>, val status: Int)

    data class ActivityDetailRequest(val phone: String, val token: String, val accountId: Int, val activityId: Int)
    data class ActivityDetailResponse(val activity: com.lannono.android.data.model.ActivityInfo, val remarks: List<com.lannono.android.data.model.ActivityRemark>, val status: Int)

    data class JoinActivityRequest(val phone: String, val token: String, val accountId: Int, val activityId: Int, val idname: String, val idcard: String, val idphone: String)
    data class JoinActivityResponse(val status: Int)

    data class RemarkActivityRequest(val phone: String, val token: String, val accountId: Int, val activityId: Int, val to: Int, val text: String, val image: String)
    data class RemarkActivityResponse(val status: Int)

    data class ActivityNoticeListRequest(val phone: String, val token: String, val accountId: Int)
    data class ActivityNoticeListResponse(val notices: List<com.lannono.android.data.model.ActivityNotice>, val status: Int)

    /**
     * Every endpoint takes a prebuilt RequestBody, so the Gson converter is only used to parse
     * responses; each method returns an unexecuted Call.
     */
    interface ActivitiesInterface {
        @POST("activity/recommend")
        fun getRecommend(@Body body: RequestBody): retrofit2.Call<RecommendResponse>

        @POST("activity/detail")
        fun getActivityDetail(@Body body: RequestBody): retrofit2.Call<ActivityDetailResponse>

        @POST("activity/join")
        fun joinActivity(@Body body: RequestBody): retrofit2.Call<JoinActivityResponse>

        @POST("activity/remark")
        fun doRemarkActivity(@Body body: RequestBody): retrofit2.Call<RemarkActivityResponse>

        @POST("activity/notice_list")
        fun getActivityNoticeList(@Body body: RequestBody): retrofit2.Call<ActivityNoticeListResponse>
    }

    /**
     * Callers receive (0, list) on success and (-1, null) on any failure, so they can only tell
     * success from failure, not the cause.
     */
    fun doActivityRecommendRequest(phone: String, vcode: String, accountId: Int, callback: (Int, List<com.lannono.android.data.model.ActivityInfo>?) -> Unit) {
        // A new proxy is created on every call rather than cached.
        val api = retrofit?.create(ActivitiesInterface::class.java)

        val request = RecommendRequest(phone, vcode, accountId)
        val gson = Gson()
        val json = gson.toJson(request)
        // Although reached through FormBody, this is the RequestBody factory, so the body is the
        // raw JSON text with a JSON content type and is not form-encoded.
        val requestBody = FormBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json
        )

        val call = api?.getRecommend(requestBody)
        call?.enqueue(object : Callback<RecommendResponse> {
            override fun onResponse(call: retrofit2.Call<RecommendResponse>, response: Response<RecommendResponse>) {
                val responseBody = response.body()
                // body() is null for non-2xx HTTP responses, so an HTTP error and a server status
                // such as 3 both end as callback(-1, null).
                if (responseBody != null && responseBody.status == 0) {
                    callback(0, responseBody.activitys)
                } else {
                    callback(-1, null)
                }
            }

            // Covers network errors and responses that Gson could not parse.
            override fun onFailure(call: retrofit2.Call<RecommendResponse>, t: Throwable) {
                callback(-1, null)
            }
        })
    }

    /**
     * The activity and its remarks come from one response and are delivered together, both
     * non-null on success or both null on failure.
     */
    fun doActivityDetailRequest(phone: String, token: String, accountId: Int, activityId: Int, callback: (Int, com.lannono.android.data.model.ActivityInfo?, List<com.lannono.android.data.model.ActivityRemark>?) -> Unit) {
        val api = retrofit?.create(ActivitiesInterface::class.java)

        val request = ActivityDetailRequest(phone, token, accountId, activityId)
        val gson = Gson()
        val json = gson.toJson(request)
        val requestBody = FormBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json
        )

        val call = api?.getActivityDetail(requestBody)
        call?.enqueue(object : Callback<ActivityDetailResponse> {
            override fun onResponse(call: retrofit2.Call<ActivityDetailResponse>, response: Response<ActivityDetailResponse>) {
                val responseBody = response.body()
                if (responseBody != null && responseBody.status == 0) {
                    callback(0, responseBody.activity, responseBody.remarks)
                } else {
                    callback(-1, null, null)
                }
            }

            override fun onFailure(call: retrofit2.Call<ActivityDetailResponse>, t: Throwable) {
                callback(-1, null, null)
            }
        })
    }

    /**
     * The three identity fields are forwarded unchanged, and only a status code comes back.
     */
    fun doJoinActivityRequest(phone: String, token: String, accountId: Int, activityId: Int, idname: String, idcard: String, idphone: String, callback: (Int) -> Unit) {
        val api = retrofit?.create(ActivitiesInterface::class.java)

        val request = JoinActivityRequest(phone, token, accountId, activityId, idname, idcard, idphone)
        val gson = Gson()
        val json = gson.toJson(request)
        val requestBody = FormBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json
        )

        val call = api?.joinActivity(requestBody)
        call?.enqueue(object : Callback<JoinActivityResponse> {
            override fun onResponse(call: retrofit2.Call<JoinActivityResponse>, response: Response<JoinActivityResponse>) {
                val responseBody = response.body()
                if (responseBody != null && responseBody.status == 0) {
                    callback(0)
                } else {
                    callback(-1)
                }
            }

            override fun onFailure(call: retrofit2.Call<JoinActivityResponse>, t: Throwable) {
                callback(-1)
            }
        })
    }

    /**
     * Unlike the other methods, the callback gets the server's own status, so a caller must
     * interpret values beyond 0 and -1.
     */
    fun doRemarkActivityRequest(phone: String, token: String, accountId: Int, activityId: Int, to: Int, text: String, image: String, callback: (Int) -> Unit) {
        val api = retrofit?.create(ActivitiesInterface::class.java)

        val request = RemarkActivityRequest(phone, token, accountId, activityId, to, text, image)
        val gson = Gson()
        val json = gson.toJson(request)
        val requestBody = FormBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json
        )

        val call = api?.doRemarkActivity(requestBody)
        call?.enqueue(object : Callback<RemarkActivityResponse> {
            override fun onResponse(call: retrofit2.Call<RemarkActivityResponse>, response: Response<RemarkActivityResponse>) {
                val responseBody = response.body()
                // For example, a body with status 2 gives callback(2), while an HTTP error with no
                // body gives callback(-1).
                if (responseBody != null) {
                    // The server's status is handed on as it is
                    callback(responseBody.status)
                } else {
                    callback(-1)
                }
            }

            override fun onFailure(call: retrofit2.Call<RemarkActivityResponse>, t: Throwable) {
                callback(-1)
            }
        })
    }

    /**
     * The same success rule applies as for recommendations: the list is handed on only with status
     * 0.
     */
    fun doActivityNoticeListRequest(phone: String, token: String, accountId: Int, callback: (Int, List<com.lannono.android.data.model.ActivityNotice>?) -> Unit) {
        val api = retrofit?.create(ActivitiesInterface::class.java)

        val request = ActivityNoticeListRequest(phone, token, accountId)
        val gson = Gson()
        val json = gson.toJson(request)
        val requestBody = FormBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            json
        )

        val call = api?.getActivityNoticeList(requestBody)
        call?.enqueue(object : Callback<ActivityNoticeListResponse> {
            override fun onResponse(call: retrofit2.Call<ActivityNoticeListResponse>, response: Response<ActivityNoticeListResponse>) {
                val responseBody = response.body()
                if (responseBody != null && responseBody.status == 0) {
                    callback(0, responseBody.notices)
                } else {
                    callback(-1, null)
                }
            }

            override fun onFailure(call: retrofit2.Call<ActivityNoticeListResponse>, t: Throwable) {
                callback(-1, null)
            }
        })
    }
}
