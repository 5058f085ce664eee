/*
 * Wraps the moment-related HTTP endpoints behind plain Kotlin methods that report an integer
 * result code. The constructor builds one shared Retrofit instance with OkHttp request logging and
 * Gson conversion. Every public method creates the service proxy from that instance and builds a
 * request body: a Gson-serialized JSON request class, or a multipart form for image uploads. It
 * then runs the call and turns the outcome into a code plus an optional payload. All methods
 * except executeUploadImageRequest are asynchronous and answer through a callback; that one blocks
 * and returns the code.
 */
package com.lannono.android.data

import com.google.gson.Gson
import com.lannono.android.AppConst
import com.lannono.android.data.model.Interaction
import com.lannono.android.data.model.Moment
import com.lannono.android.data.model.MomentRemark
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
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

/**
 * Holds no per-request state; the only field is the Retrofit instance set up in init, so one
 * instance can serve any number of calls.
 */
class MomentsModel {
    /**
     * Every endpoint takes a raw RequestBody rather than a typed object, so each caller chooses
     * the encoding: JSON for most calls, multipart for storage/image. Paths are relative and
     * resolve against the base URL.
     */
    interface MomentsInterface {
        @POST("moment/recommend") fun getRecommend (@Body requestBody: RequestBody): Call<RecommendResponse>
        @POST("moment/interaction_list") fun getInteractionList (@Body requestBody: RequestBody): Call<InteractionListResponse>
        @POST("moment/detail") fun getMomentDetail (@Body requestBody: RequestBody): Call<MomentDetailResponse>
        @POST("moment/like") fun doLikeMoment (@Body requestBody: RequestBody): Call<LikeMomentResponse>
        @POST("moment/remark") fun doRemarkMoment (@Body requestBody: RequestBody): Call<RemarkMomentResponse>
        @POST("storage/image") fun uploadImage (@Body requestBody: RequestBody): Call<UploadImageResponse>
        @POST("moment/create") fun doCreateMoment (@Body requestBody: RequestBody): Call<CreateMomentResponse>
        @POST("moment/report") fun reportMoment (@Body requestBody: RequestBody): Call<ReportMomentResponse>
    }
    
    /**
     * Gson serializes these properties under their Kotlin names, so the JSON keys are phone, token
     * and accountId. Renaming a property changes the key sent to the server.
     */
    data class RecommendRequest (
        val phone: String,
        val token: String,
        val accountId: Int
    )
    /**
     * Filled by Gson from the JSON body by field name. status 0 is the only value
     * doMomentRecommendRequest treats as success.
     */
    data class RecommendResponse (
        val moments: MutableList<Moment>,
        val status: Int
    )
    
    data class InteractionListRequest (
        val phone: String,
        val token: String,
        val accountId: Int
    )
    data class InteractionListResponse (
        val interactions: MutableList<Interaction>,
        val status: Int
    )

    data class MomentDetailRequest (
        val phone: String,
        val token: String,
        val accountId: Int,
        val momentId: Int
    )
    /**
     * Carries both the moment and its remarks, which doMomentDetailRequest hands to its callback
     * together.
     */
    data class MomentDetailResponse (
        val moment: Moment,
        val remarks: MutableList<MomentRemark>,
        val status: Int
    )

    data class LikeMomentRequest (
        val phone: String,
        val token: String,
        val accountId: Int,
        val momentId: Int
    )
    data class LikeMomentResponse (
        val status: Int
    )

    /**
     * The property named to receives the toId argument of doRemarkMomentRequest and is sent under
     * the JSON key "to".
     */
    data class RemarkMomentRequest (
        val phone: String,
        val token: String,
        val accountId: Int,
        val momentId: Int,
        val to: Int,
        val text: String,
        val image: String
    )
    data class RemarkMomentResponse (
        val status: Int
    )

    data class UploadImageRequest (
        val phone: String,
        val token: String,
        val accountId: Int,
        val uuid: String
    )
    data class UploadImageResponse (
        val status: Int
    )

    /**
     * images is serialized as a JSON array of strings in list order; an empty list is sent as [].
     */
    data class CreateMomentRequest (
        val phone: String,
        val token: String,
        val accountId: Int,
        val text: String,
        val images: MutableList<String>
    )
    data class CreateMomentResponse (
        val status: Int
    )

    data class ReportMomentRequest (
        val phone: String,
        val token: String,
        val accountId: Int,
        val momentId: Int
    )
    data class ReportMomentResponse (
        val status: Int
    )

    /**
     * Nullable and assigned only in init. Every method reaches it through ?., so if it were null
     * the call chain would stop silently and no callback would ever fire.
     */
    private var retrofit: Retrofit? = null

    init {
        val interceptor = HttpLoggingInterceptor()
        // BASIC logs only the request and response lines with body sizes, not headers or bodies,
        // so the phone and token in the bodies stay out of the log.
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build()

        // Retrofit requires the base URL to end in "/", and paths such as "moment/recommend" are
        // appended to it. The converter parses every response body into the declared response
        // class.
        retrofit = Retrofit.Builder()
            .baseUrl(AppConst.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    
    fun doMomentRecommendRequest (
        phone: String,
        token: String,
        accountId: Int,
        callback: (Int, MutableList<Moment>?) -> Unit
    ) {
        // A new service proxy is created on each call from the shared Retrofit instance.
        val momentsInterface = retrofit?.create(MomentsModel.MomentsInterface::class.java)
        val requestData = RecommendRequest(phone, token, accountId)
        // For example, phone "p", token "t" and accountId 7 produce
        // {"phone":"p","token":"t","accountId":7} with a UTF-8 JSON content type.
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(requestData))
        
        val call = momentsInterface?.getRecommend(requestBody)
        // enqueue returns at once. On Android, Retrofit delivers these callbacks on the main
        // thread, so the callback may touch UI.
        call?.enqueue(object: Callback<RecommendResponse> {
            override fun onFailure(call: Call<RecommendResponse>, t: Throwable) {
                // Reached on connection errors, timeouts or a body Gson cannot parse; the caller
                // cannot tell these apart from a server-reported failure.
                callback(-1, null)
            }

            override fun onResponse(call: Call<RecommendResponse>, response: Response<RecommendResponse>) {
                // body() is null for non-2xx HTTP codes, so an HTTP 500 takes the else branch. A
                // parsed status of 3 also becomes callback(-1, null), and the server code is not
                // passed on.
                val ret = response.body()
                if (ret != null && ret.status == 0) {
                    callback(0, ret.moments)
                } else {
                    callback(-1, null)
                }
            }

        })
    }
    
    fun doInteractionListRequest (
        phone: String,
        token: String,
        accountId: Int,
        callback: (Int, MutableList<Interaction>?) -> Unit
    ) {
        val momentsInterface = retrofit?.create(MomentsModel.MomentsInterface::class.java)
        val requestData = InteractionListRequest(phone, token, accountId)
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(requestData))

        val call = momentsInterface?.getInteractionList(requestBody)
        call?.enqueue(object: Callback<InteractionListResponse> {
            override fun onFailure(call: Call<InteractionListResponse>, t: Throwable) {
                callback(-1, null)
            }

            override fun onResponse(call: Call<InteractionListResponse>, response: Response<InteractionListResponse>) {
                val ret = response.body()
                // Same mapping as the recommend call: only status 0 delivers the interaction list,
                // and anything else yields -1 and null.
                if (ret != null && ret.status == 0) {
                    callback(0, ret.interactions)
                } else {
                    callback(-1, null)
                }
            }

        })
    }
    
    fun doMomentDetailRequest (
        phone: String,
        token: String,
        accountId: Int,
        momentId: Int,
        callback: (Int, Moment?, MutableList<MomentRemark>?) -> Unit
    ) {
        val momentsInterface = retrofit?.create(MomentsModel.MomentsInterface::class.java)
        val requestData = MomentDetailRequest(phone, token, accountId, momentId)
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(requestData))

        val call = momentsInterface?.getMomentDetail(requestBody)
        call?.enqueue(object: Callback<MomentDetailResponse> {
            override fun onFailure(call: Call<MomentDetailResponse>, t: Throwable) {
                callback(-1, null, null)
            }

            override fun onResponse(call: Call<MomentDetailResponse>, response: Response<MomentDetailResponse>) {
                val ret = response.body()
                // On success both moment and remarks are passed; on any failure both are null, so
                // callers should test the code before using either.
                if (ret != null && ret.status == 0) {
                    callback(0, ret.moment, ret.remarks)
                } else {
                    callback(-1, null, null)
                }
            }

        })
    }

    fun doLikeMomentRequest (
        phone: String,
        token: String,
        accountId: Int,
        momentId: Int,
        callback: (Int) -> Unit
    ) {
        val momentsInterface = retrofit?.create(MomentsModel.MomentsInterface::class.java)
        val requestData = LikeMomentRequest(phone, token, accountId, momentId)
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(requestData))

        val call = momentsInterface?.doLikeMoment(requestBody)
        call?.enqueue(object: Callback<LikeMomentResponse> {
            override fun onFailure(call: Call<LikeMomentResponse>, t: Throwable) {
                callback(-1)
            }

            override fun onResponse(call: Call<LikeMomentResponse>, response: Response<LikeMomentResponse>) {
                val ret = response.body()
                // Unlike the list calls, the server status passes through unchanged. A status of 2
                // reaches the callback as 2, and -1 marks failure only when the server itself
                // never sends -1.
                if (ret != null) {
                    callback(ret.status)
                } else {
                    callback(-1)
                }
            }

        })
    }
    
    fun doRemarkMomentRequest (
        phone: String,
        token: String,
        accountId: Int,
        momentId: Int,
        toId: Int,
        text: String,
        image: String,
        callback: (Int) -> Unit
    ) {
        val momentsInterface = retrofit?.create(MomentsModel.MomentsInterface::class.java)
        // toId fills the to property; text and image are sent as given, so an empty image string
        // is still included in the JSON.
        val requestData = RemarkMomentRequest(phone, token, accountId, momentId, toId, text, image)
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(requestData))

        val call = momentsInterface?.doRemarkMoment(requestBody)
        call?.enqueue(object: Callback<RemarkMomentResponse> {
            override fun onFailure(call: Call<RemarkMomentResponse>, t: Throwable) {
                callback(-1)
            }

            override fun onResponse(call: Call<RemarkMomentResponse>, response: Response<RemarkMomentResponse>) {
                val ret = response.body()
                // Same pass-through as the like call: the server status, or -1 when there is no
                // parsed body.
                if (ret != null) {
                    callback(ret.status)
                } else {
                    callback(-1)
                }
            }

        })
    }
    
    fun doUploadImageRequest (
        phone: String,
        token: String,
        accountId: Int,
        uuid: String,
        imageFile: File,
        callback: (Int) -> Unit
    ) {
        val momentsInterface = retrofit?.create(MomentsModel.MomentsInterface::class.java)

        // The file is not read here. OkHttp streams it when the request is written, so the file
        // must still exist and be readable when the enqueued call runs.
        val imageBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
        // The file goes in the form field "imagefile" with uuid as its filename, so the server
        // receives the uuid both here and as a separate text field.
        val part = MultipartBody.Part.createFormData("imagefile", uuid, imageBody)

        // The remaining values are sent as text parts. accountId is converted to its decimal
        // string, e.g. 7 becomes "7".
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("phone", phone)
            .addFormDataPart("token", token)
            .addFormDataPart("accountId", accountId.toString())
            .addFormDataPart("uuid", uuid)
            .addPart(part)
            .build()

        val call = momentsInterface?.uploadImage(requestBody)
        call?.enqueue(object: Callback<UploadImageResponse> {
            override fun onFailure(call: Call<UploadImageResponse>, t: Throwable) {
                callback(-1)
            }

            override fun onResponse(call: Call<UploadImageResponse>, response: Response<UploadImageResponse>) {
                val ret = response.body()
                if (ret != null) {
                    callback(ret.status)
                } else {
                    callback(-1)
                }
            }

        })
    }

    /**
     * This is the blocking twin of doUploadImageRequest and must run off the Android main thread.
     * It returns 0 for success and -1 otherwise.
     */
    fun executeUploadImageRequest (
        phone: String,
        token: String,
        accountId: Int,
        uuid: String,
        imageFile: File
    ) : Int {
        val momentsInterface = retrofit?.create(MomentsModel.MomentsInterface::class.java)

        val imageBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
        val part = MultipartBody.Part.createFormData("imagefile", uuid, imageBody)

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("phone", phone)
            .addFormDataPart("token", token)
            .addFormDataPart("accountId", accountId.toString())
            .addFormDataPart("uuid", uuid)
            .addPart(part)
            .build()

        val call = momentsInterface?.uploadImage(requestBody)

        // execute() runs the request on the calling thread. Network errors are thrown as
        // IOException to the caller rather than turned into -1.
        val response = call?.execute()

        val ret = response?.body()
        // Here the server status is collapsed to 0 or -1, while doUploadImageRequest passes the
        // raw status through. A null retrofit or a non-2xx reply also yields -1.
        if (ret != null && ret.status == 0) {
            return 0
        } else {
            return -1
        }
    }
    
    fun doCreateMomentRequest (
        phone: String,
        token: String,
        accountId: Int,
        text: String,
        images: MutableList<String>,
        callback: (Int) -> Unit
    ) {
        val momentsInterface = retrofit?.create(MomentsModel.MomentsInterface::class.java)
        // The images list is serialized as it stands at this moment; changes made to it after this
        // line do not affect the request.
        val requestData = CreateMomentRequest(phone, token, accountId, text, images)
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(requestData))

        val call = momentsInterface?.doCreateMoment(requestBody)
        call?.enqueue(object: Callback<CreateMomentResponse> {
            override fun onFailure(call: Call<CreateMomentResponse>, t: Throwable) {
                callback(-1)
            }

            override fun onResponse(call: Call<CreateMomentResponse>, response: Response<CreateMomentResponse>) {
                val ret = response.body()
                // As with the like and remark calls, the server status reaches the callback
                // unchanged, with -1 when no body was parsed.
                if (ret != null) {
                    callback(ret.status)
                } else {
                    callback(-1)
                }
            }

        })
    }

    fun doReportMomentRequest (
        phone: String,
        token: String,
        accountId: Int,
        momentId: Int,
        callback: (Int) -> Unit
    ) {
        val momentsInterface = retrofit?.create(MomentsModel.MomentsInterface::class.java)
        val requestData = ReportMomentRequest(phone, token, accountId, momentId)
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(requestData))

        val call = momentsInterface?.reportMoment(requestBody)
        call?.enqueue(object: Callback<ReportMomentResponse> {
            override fun onFailure(call: Call<ReportMomentResponse>, t: Throwable) {
                callback(-1)
            }

            override fun onResponse(call: Call<ReportMomentResponse>, response: Response<ReportMomentResponse>) {
                val ret = response.body()
                // The report call collapses the server status the way the list calls do: only 0
                // counts as success, and every other status becomes -1.
                if (ret != null && ret.status == 0) {
                    callback(0)
                } else {
                    callback(-1)
                }
            }

        })
    }
}
