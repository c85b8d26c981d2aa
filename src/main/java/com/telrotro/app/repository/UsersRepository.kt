/*
 * Wraps the user-related API calls. Each method builds a one-off NetworkBoundResource: its
 * createCall sends the request through AppModule.service with the token from
 * Constants.getToken(null), its saveCallResult stores the reply in one of this class's
 * MutableLiveData fields, and its loadSourceLiveData hands that same field back. The caller only
 * gets the Resource stream from asLiveData. The fields live as long as the repository instance, so
 * every call to the same method shares one field. Because saving assigns value rather than using
 * postValue, saveCallResult has to run on the main thread, which LiveData enforces.
 */
package com.telrotro.app.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.telrotro.app.Constants
import com.telrotro.app.api.ApiResponse
import com.telrotro.app.api.AppModule
import com.telrotro.app.api.NetworkBoundResource
import com.telrotro.app.api.Resource
import com.telrotro.app.models.Account
import com.telrotro.app.models.PromoCodeResponse
import com.telrotro.app.models.User
import com.telrotro.app.pojo.PhoneParams
import com.telrotro.app.pojo.PromoCodeParams
import com.telrotro.app.pojo.UserProfileParams
import com.telrotro.app.pojo.VerifyEmailParams
import com.google.gson.JsonObject
import okhttp3.Headers

class UsersRepository {
    /**
     * Holds the last reply of getUser. updateUserProfile writes to userProfile instead, so the two
     * User replies never overwrite each other.
     */
    private val user = MutableLiveData<User>()
    private val userAccounts = MutableLiveData<List<Account>>()
    private val userProfile = MutableLiveData<User>()
    /**
     * verifyEmail, resendVerifyEmail and requestAccountDeletion each keep their own JsonObject
     * field, so a reply from one endpoint never shows up in another's source.
     */
    private val emailVerification = MutableLiveData<JsonObject>()
    private val resendVerifyEmailResult = MutableLiveData<JsonObject>()
    private val promoCodeResponse = MutableLiveData<PromoCodeResponse>()
    private val accountDeletion = MutableLiveData<JsonObject>()

    /**
     * Each call creates a new resource, but loadSourceLiveData returns the shared user field. A
     * second getUser on the same repository therefore starts from whatever an earlier call saved,
     * until its own reply is stored.
     */
    fun getUser(context: Context, userId: String): LiveData<Resource<User>> {
        return object : NetworkBoundResource<User, User>(context) {
            override fun saveCallResult(headers: Headers?, item: User?) {
                user.value = item
            }

            override fun loadSourceLiveData(): LiveData<User> {
                return user
            }

            override fun createCall(): LiveData<ApiResponse<User>> {
                return AppModule.service.getUser(Constants.getToken(null), userId)
            }
        }.asLiveData()
    }

    fun getUserAccounts(context: Context, userId: String): LiveData<Resource<List<Account>>> {
        return object : NetworkBoundResource<List<Account>, List<Account>>(context) {
            override fun saveCallResult(headers: Headers?, item: List<Account>?) {
                // A null item is stored as is, leaving userAccounts holding null rather than an
                // empty list.
                userAccounts.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<Account>> {
                return userAccounts
            }

            override fun createCall(): LiveData<ApiResponse<List<Account>>> {
                return AppModule.service.getUserAccounts(Constants.getToken(null), userId)
            }
        }.asLiveData()
    }

    fun redeemPromoCode(context: Context, userId: String, promoCode: String, roomId: String): LiveData<Resource<PromoCodeResponse>> {
        return object : NetworkBoundResource<PromoCodeResponse, PromoCodeResponse>(context) {
            override fun saveCallResult(headers: Headers?, item: PromoCodeResponse?) {
                promoCodeResponse.value = item
            }

            override fun loadSourceLiveData(): LiveData<PromoCodeResponse> {
                return promoCodeResponse
            }

            override fun createCall(): LiveData<ApiResponse<PromoCodeResponse>> {
                // userId, promoCode and roomId go together in one PromoCodeParams body, in that
                // order.
                return AppModule.service.redeemPromoCode(Constants.getToken(null), PromoCodeParams(userId,promoCode, roomId))
            }
        }.asLiveData()
    }

    fun requestAccountDeletion(context: Context, userId: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {
            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                accountDeletion.value = item
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return accountDeletion
            }

            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                return AppModule.service.requestAccountDeletion(Constants.getToken(null), userId)
            }
        }.asLiveData()
    }

    fun resendVerifyEmail(context: Context, userId: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {
            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                resendVerifyEmailResult.value = item
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return resendVerifyEmailResult
            }

            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                return AppModule.service.resendVerifyEmail(Constants.getToken(null), userId)
            }
        }.asLiveData()
    }

    /**
     * phoneCountryCode and phoneAreaCode are only used when phoneNumber is present, while email is
     * passed on even when null.
     */
    fun updateUserProfile(context: Context, userId: String, firstName: String, lastName: String,
                          email: String?, universalOptOutSms: Boolean, universalOptOutEmail: Boolean,
                          phoneCountryCode: String, phoneAreaCode: String, phoneNumber: String?,
                          locale: String): LiveData<Resource<User>> {
        return object : NetworkBoundResource<User, User>(context) {
            override fun saveCallResult(headers: Headers?, item: User?) {
                userProfile.value = item
            }

            override fun loadSourceLiveData(): LiveData<User> {
                return userProfile
            }

            override fun createCall(): LiveData<ApiResponse<User>> {
                // Without a phone number an empty phone entry is sent
                val phone = if (phoneNumber != null) {
                    PhoneParams(phoneCountryCode, phoneAreaCode, phoneNumber)
                } else {
                    // With country code 1, area code 555 and a null number, all three fields
                    // become null here, so the codes given are dropped.
                    PhoneParams(null, null, null)
                }
                // userId is passed both as the call's own argument and inside UserProfileParams,
                // so the same id appears in both places.
                return AppModule.service.updateUserProfile(Constants.getToken(null), userId, UserProfileParams(userId, firstName,
                        lastName, email, universalOptOutSms, universalOptOutEmail, phone, locale))
            }
        }.asLiveData()
    }

    fun verifyEmail(context: Context, userId: String, code: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {
            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                emailVerification.value = item
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return emailVerification
            }

            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                // VerifyEmailParams takes the code first and the user id second, the reverse of
                // this method's parameter order.
                return AppModule.service.verifyEmail(Constants.getToken(null), userId, VerifyEmailParams(code, userId))
            }
        }.asLiveData()
    }
}
