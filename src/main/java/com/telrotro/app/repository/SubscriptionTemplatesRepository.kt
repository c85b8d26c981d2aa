/*
 * Creates wash alert subscriptions for a user on a room's machine, by email or by text, and
 * fetches the user's list of them through the API service. Subscription is an import alias for
 * WashAlertContact. Each method returns LiveData of Resource from a one-off NetworkBoundResource:
 * createCall sends the request with Constants.getToken(null), saveCallResult stores the response
 * in that method's MutableLiveData, and loadSourceLiveData hands the same holder back to be read.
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
import com.telrotro.app.models.WashAlertContact as Subscription
import com.telrotro.app.pojo.SubscriptionParams
import okhttp3.Headers

class SubscriptionTemplatesRepository {
    /**
     * Separate holders keep email and text results apart, but each one is shared by all calls of
     * its method on this instance.
     */
    private val washAlertEmailLiveData = MutableLiveData<Subscription>()
    private val washAlertTextLiveData = MutableLiveData<Subscription>()
    private val washAlertListLiveData = MutableLiveData<List<Subscription>>()

    fun addWashAlertEmail(context: Context, userId: String, email: String, roomId: String, machineId: String): LiveData<Resource<Subscription>> {
        return object : NetworkBoundResource<Subscription,Subscription>(context) {
            override fun createCall(): LiveData<ApiResponse<Subscription>> {
                // The email variant passes null in the second SubscriptionParams slot and the
                // email in the third.
                return AppModule.service.addWashAlert(Constants.getToken(null),
                    SubscriptionParams(userId,null,email,roomId,machineId))
            }

            override fun loadSourceLiveData(): LiveData<Subscription> {
                return washAlertEmailLiveData
            }

            override fun saveCallResult(headers: Headers?, item: Subscription?) {
                washAlertEmailLiveData.setValue(item)
            }
        }.asLiveData()
    }

    fun addWashAlertText(context: Context, userId: String, phone: String, roomId: String, machineId: String): LiveData<Resource<Subscription>> {
        return object : NetworkBoundResource<Subscription,Subscription>(context) {
            override fun createCall(): LiveData<ApiResponse<Subscription>> {
                // Same addWashAlert endpoint as the email variant, with the slots reversed: phone
                // second, null third.
                return AppModule.service.addWashAlert(Constants.getToken(null),
                    SubscriptionParams(userId,phone,null,roomId,machineId))
            }

            override fun loadSourceLiveData(): LiveData<Subscription> {
                return washAlertTextLiveData
            }

            override fun saveCallResult(headers: Headers?, item: Subscription?) {
                washAlertTextLiveData.setValue(item)
            }
        }.asLiveData()
    }

    fun getWashAlertList(context: Context, userId: String): LiveData<Resource<List<Subscription>>> {
        return object : NetworkBoundResource<List<Subscription>,List<Subscription>>(context) {
            override fun createCall(): LiveData<ApiResponse<List<Subscription>>> {
                return AppModule.service.getWashAlertList(Constants.getToken(null),userId)
            }

            override fun loadSourceLiveData(): LiveData<List<Subscription>> {
                return washAlertListLiveData
            }

            override fun saveCallResult(headers: Headers?, item: List<Subscription>?) {
                // setValue requires the main thread; the fetched list, or null, replaces the
                // previous one for every observer of this holder.
                washAlertListLiveData.setValue(item)
            }
        }.asLiveData()
    }
}
