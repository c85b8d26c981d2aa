/*
 * Groups four device calls (mobile payment signature, NFC user certificate, push notification
 * registration and forced logout), each wrapped as a fresh NetworkBoundResource whose createCall
 * sends the token read with a null context plus a params object. Each reply is kept as a raw
 * JsonObject in its own MutableLiveData field, which the resource exposes through
 * loadSourceLiveData. No method here reads response headers. Fields belong to the repository
 * instance, so repeated calls of one method share and overwrite one holder.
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
import com.telrotro.app.pojo.ForceLogoutParams
import com.telrotro.app.pojo.MobilePaymentParams
import com.telrotro.app.pojo.PushNotificationParams
import com.telrotro.app.pojo.UserCertParams
import com.google.gson.JsonObject

import okhttp3.Headers

class DevicesRepository {

    /**
     * Each of the four holders is written only by its own method's saveCallResult, and assigning
     * value must happen on the main thread, as LiveData.setValue requires.
     */
    private val pushNotificationResult = MutableLiveData<JsonObject>()
    private val forceLogoutResult = MutableLiveData<JsonObject>()
    private val nfcUserCert = MutableLiveData<JsonObject>()
    private val mobilePaymentSignature = MutableLiveData<JsonObject>()

    fun getMobilePaymentTokenSignature(
        context: Context, mobilePaymentToken: String,
        geoId: String, userAccountId: String, roomId: String,
    ): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {

            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                // The trailing true is a fixed extra argument to the service call, passed the same
                // way by getNfcUserCert.
                return AppModule.service.getNfcMobilePayment(
                    Constants.getToken(null),
                    MobilePaymentParams(mobilePaymentToken, geoId, userAccountId, roomId), true
                )
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return mobilePaymentSignature
            }

            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                mobilePaymentSignature.value = item
            }
        }.asLiveData()
    }

    fun getNfcUserCert(context: Context, publicKeyBase64: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {
            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                // publicKeyBase64 is wrapped unchanged in UserCertParams, with no encoding or
                // validation done here.
                return AppModule.service.getNfcUserCert(Constants.getToken(null), UserCertParams(publicKeyBase64), true)
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return nfcUserCert
            }

            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                nfcUserCert.value = item
            }
        }.asLiveData()
    }

    fun registerPushNotification(context: Context, token: String, userId: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {
            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                return AppModule.service.registerPushNotification(
                    Constants.getToken(null), PushNotificationParams(token, userId, "CUSTOMER_APP_ANDROID", "ANDROID")
                )
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return pushNotificationResult
            }

            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                pushNotificationResult.value = item
            }
        }.asLiveData()
    }

    fun setForceLogout(context: Context, deviceToken: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {

            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                // Only the device token is sent. The reply is stored in a private field, so the
                // caller reaches it only through the returned Resource.
                return AppModule.service.setForceLogout(Constants.getToken(null), ForceLogoutParams(deviceToken))
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return forceLogoutResult
            }

            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                forceLogoutResult.value = item
            }
        }.asLiveData()
    }

}
