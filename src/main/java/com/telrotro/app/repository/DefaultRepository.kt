/*
 * Fetches account credit values for an organization through a NetworkBoundResource, sending the
 * stored token read with a null context, and saves the JSON reply into a MutableLiveData that the
 * returned Resource is sourced from.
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
import com.google.gson.JsonObject

import okhttp3.Headers

class DefaultRepository {

    /**
     * There is one holder per repository instance, so calls for different organizationId values
     * overwrite each other's result.
     */
    private val accountCreditValues = MutableLiveData<JsonObject>()

    fun getAccountCreditValues(context: Context, organizationId: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {

            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                return AppModule.service.getAccountCreditValues(Constants.getToken(null), organizationId)
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return accountCreditValues
            }

            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                accountCreditValues.value = item
            }
        }.asLiveData()
    }
}
