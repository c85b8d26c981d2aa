/*
 * Wraps four account calls (login, registration, password change and password reset) as
 * NetworkBoundResource objects. Each one is built fresh per call as an anonymous subclass that
 * supplies the request, the LiveData source it reads from and how a response is stored. The caller
 * observes the Resource returned by asLiveData. Results land in MutableLiveData fields owned by
 * the repository instance, so repeated calls on one instance write to the same holder, and login
 * and registration both write authenticateResult. Login and registration also store a token read
 * from a response header.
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
import com.telrotro.app.models.User
import com.telrotro.app.pojo.ChangePasswordParams
import com.telrotro.app.pojo.LoginParams
import com.telrotro.app.pojo.RegisterCustomerParams
import com.telrotro.app.pojo.ResetPasswordParams
import com.telrotro.app.utilities.GeneralUtils
import com.google.gson.JsonObject

import okhttp3.Headers

class AuthenticationRepository {

    /**
     * Shared by authenticate and register, so an observer of either source sees whichever of the
     * two responses was saved last.
     */
    private val authenticateResult = MutableLiveData<User>()
    private val resetPasswordResult = MutableLiveData<JsonObject>()
    private val changePasswordResult = MutableLiveData<User>()

    fun authenticate(
        context: Context,
        email: String?,
        phoneInt: String?,
        phoneArea: String?,
        phoneNumber: String?,
        password: String,
        deviceToken: String
    ): LiveData<Resource<User>> {
        return object : NetworkBoundResource<User, User>(context) {

            override fun createCall(): LiveData<ApiResponse<User>> {
                // All four nullable identifiers (email and the three phone parts) are passed
                // through to LoginParams unchecked.
                return AppModule.service.login(LoginParams(email, phoneInt, phoneArea, phoneNumber, password, deviceToken))
            }

            override fun loadSourceLiveData(): LiveData<User> {
                return authenticateResult
            }

            override fun saveCallResult(headers: Headers?, item: User?) {
                // The token comes from a fixed response header; when headers are null or lack that
                // header, null is passed to setToken. Assigning value uses LiveData.setValue,
                // which must run on the main thread.
                Constants.setToken(context, headers?.get("alliancels-auth-token"))
                authenticateResult.value = item
            }
        }.asLiveData()
    }

    fun changePassword(context: Context, userId: String, currentPassword: String, newPassword: String): LiveData<Resource<User>> {
        return object : NetworkBoundResource<User, User>(context) {

            override fun createCall(): LiveData<ApiResponse<User>> {
                // Unlike the token write in authenticate, the token here is read with a null
                // context rather than the context argument.
                return AppModule.service.changePassword(Constants.getToken(null), ChangePasswordParams(userId, currentPassword, newPassword))
            }

            override fun loadSourceLiveData(): LiveData<User> {
                return changePasswordResult
            }

            override fun saveCallResult(headers: Headers?, item: User?) {
                changePasswordResult.value = item
            }
        }.asLiveData()
    }

    fun register(context: Context, firstName: String, lastName: String, email: String, countryNameCode: String, countryCode: String, phone: String?, password: String, universalOptOutSms: Boolean, universalOptOutEmail: Boolean, deviceToken: String): LiveData<Resource<User>> {
        return object : NetworkBoundResource<User, User>(context) {

            override fun createCall(): LiveData<ApiResponse<User>> {

                // This split runs each time createCall runs, not when register is called. The
                // result is indexed at 0, 1 and 2, so it must hold at least three entries.
                val separatedPhone = GeneralUtils.separatePhoneAndAreaCode(phone, countryNameCode)
                return AppModule.service.registerCustomer(
                    RegisterCustomerParams(
                        firstName, lastName, email, password, separatedPhone[0],
                        separatedPhone[1], separatedPhone[2], universalOptOutSms, universalOptOutEmail, deviceToken
                    )
                )
            }

            override fun loadSourceLiveData(): LiveData<User> {
                return authenticateResult
            }

            override fun saveCallResult(headers: Headers?, item: User?) {
                Constants.setToken(context, headers?.get("alliancels-auth-token"))
                authenticateResult.value = item
            }
        }.asLiveData()
    }

    fun resetPassword(context: Context, email: String?, phoneInt: String?, phoneArea: String?, phoneNumber: String?): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {

            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                // The first argument is a fixed literal rather than a parameter, and only the JSON
                // body is kept, as an untyped JsonObject.
                return AppModule.service.resetPassword("CUSTOMER_APP_ANDROID", ResetPasswordParams(email, phoneInt, phoneArea, phoneNumber))
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return resetPasswordResult
            }

            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                resetPasswordResult.value = item
            }
        }.asLiveData()
    }
}
