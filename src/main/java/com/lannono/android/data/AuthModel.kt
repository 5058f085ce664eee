/*
 * Handles phone-based login against a REST backend and stores the result locally. It sends an SMS
 * code request and then a login request that carries that code. Both are async Retrofit calls that
 * report 0 for success and -1 for anything else. After a successful login, the caller passes the
 * returned Auth and Account to setupLogin. setupLogin marks the user as logged in for this object
 * and writes both records to the Room database. updateAccount later overwrites the stored account
 * row.
 */
package com.lannono.android.data

import com.google.gson.Gson
import com.lannono.android.AppConst
import com.lannono.android.data.database.AccountEntity
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.database.AuthEntity
import com.lannono.android.data.model.Account
import com.lannono.android.data.model.Auth

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
class AuthModel {
    /**
     * This is held only in memory. isLoggedIn and logout read and clear this field only, so they
     * do not touch the database rows that setupLogin writes.
     */
    private var user: Auth? = null
    private var retrofit: Retrofit? = null

    init {
        val logging = HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BASIC)
        val httpClient = OkHttpClient.Builder()
                .addInterceptor(logging)
                .build()
        // Built once per instance. Every request goes through an OkHttp client that logs the
        // request and response lines at BASIC level, and the bodies are parsed with Gson.
        retrofit = Retrofit.Builder()
                .baseUrl(AppConst.BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    val isLoggedIn: Boolean
        get() = user != null

    fun logout() {
        user = null
    }

    fun sms(phone: String, callback: (Int) -> Unit) {
        val authInterface = retrofit?.create(AuthInterface::class.java)
        val smsRequest = SmsRequest(phone)
        // The request is serialized to a JSON string by hand and sent as the raw body with a JSON
        // content type, instead of being form-encoded.
        val json = FormBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                Gson().toJson(smsRequest))
        authInterface?.sms(json)?.enqueue(object : Callback<SmsResponse> {
            override fun onResponse(call: Call<SmsResponse>, response: Response<SmsResponse>) {
                // An HTTP reply with a body whose status is 0 gives 0. A status of 3 gives -1, and
                // so do a null body (for example on an HTTP error code) and a network failure in
                // onFailure.
                response.body()?.let {
                    if (it.status == 0) {
                        callback(0)
                    } else {
                        callback(-1)
                    }
                } ?: callback(-1)
            }

            override fun onFailure(call: Call<SmsResponse>, t: Throwable) {
                callback(-1)
            }
        })
    }

    fun login(phone: String, vcode: String, callback: (Int, Auth?, Account?) -> Unit) {
        val authInterface = retrofit?.create(AuthInterface::class.java)
        val authRequest = AuthRequest(phone, vcode)
        val json = FormBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                Gson().toJson(authRequest))
        authInterface?.login(json)?.enqueue(object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                response.body()?.let {
                    if (it.status == 0) {
                        // The session fields are copied out of the response, and the account
                        // travels on separately. Nothing is stored here; the caller must pass both
                        // on to setupLogin.
                        val auth = Auth(
                                phone = it.phone,
                                token = it.token,
                                accountId = it.accountId,
                                status = it.status
                        )
                        callback(0, auth, it.account)
                    } else {
                        callback(-1, null, null)
                    }
                } ?: callback(-1, null, null)
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                callback(-1, null, null)
            }
        })
    }

    /**
     * Sets the in-memory user first, then inserts one auth row and one account row. These run
     * synchronously on the calling thread.
     */
    fun setupLogin(auth: Auth, account: Account) {
        user = auth
        val db = AppDatabase.getInstance()
        val authEntity = AuthEntity()
        authEntity.phone = auth.phone
        authEntity.token = auth.token
        authEntity.accountId = auth.accountId
        // The status from the server is not used here; the stored auth status is always 0.
        authEntity.status = 0
        db.authDao().insert(authEntity)
        val accountEntity = AccountEntity()
        accountEntity.id = account.id
        accountEntity.name = account.name
        accountEntity.avatar = account.avatar
        accountEntity.saying = account.saying
        accountEntity.phone = account.phone
        accountEntity.regtime = account.regtime
        accountEntity.authtime = account.authtime
        accountEntity.grade = account.grade
        accountEntity.status = account.status
        db.accountDao().insert(accountEntity)
    }

    fun check(accountId: Int, phone: String, token: String): Result<Boolean> {
        return Result.Success(true)
    }

    /**
     * Uses update, not insert, so it only changes a row whose id already exists, normally one
     * written by setupLogin.
     */
    fun updateAccount(account: Account) {
        val db = AppDatabase.getInstance()
        val accountEntity = AccountEntity()
        accountEntity.id = account.id
        accountEntity.name = account.name
        accountEntity.avatar = account.avatar
        accountEntity.saying = account.saying
        accountEntity.phone = account.phone
        accountEntity.regtime = account.regtime
        accountEntity.authtime = account.authtime
        accountEntity.grade = account.grade
        accountEntity.status = account.status
        db.accountDao().update(accountEntity)
    }

    /**
     * The paths are resolved against AppConst.BASE_URL. Each call posts the prebuilt JSON body.
     */
    interface AuthInterface {
        @POST("account/sms")
        fun sms(@Body json: RequestBody): Call<SmsResponse>

        @POST("account/login")
        fun login(@Body json: RequestBody): Call<AuthResponse>
    }

    data class SmsRequest(val phone: String)
    data class SmsResponse(val status: Int)
    data class AuthRequest(val phone: String, val vcode: String)
    /**
     * Gson fills these fields from the login reply.
     */
    data class AuthResponse(val phone: String, val token: String,
                            val accountId: Int, val status: Int, val account: Account)
}
