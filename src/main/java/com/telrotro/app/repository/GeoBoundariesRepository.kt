/*
 * Fetches organizations and customer-account links for geo boundaries from the remote service and
 * keeps the latest results in shared MutableLiveData fields. Each request method builds an
 * anonymous NetworkBoundResource. Its createCall makes the service call with the token from
 * Constants. Its saveCallResult copies side data into Constants and then assigns the item to a
 * field. Its loadSourceLiveData hands that same field back to the resource. All three organization
 * lookups write to one field, so observers of organization see whichever result was saved last.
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
import com.telrotro.app.models.GeoBoundary
import com.telrotro.app.models.Organization
import com.telrotro.app.pojo.CustomerGeoBoundaryParams
import com.telrotro.app.pojo.RemoveCustomerGeoBoundaryParams
import com.google.gson.JsonObject

import okhttp3.Headers

class GeoBoundariesRepository {

    /**
     * Shared by getGeoBoundary, getGeoBoundaryByLocationNumber and getGeoBoundaryByValueCenterId;
     * each save replaces the previous value, and a null item clears it.
     */
    val organization = MutableLiveData<Organization?>()
    val customerAccounts = MutableLiveData<List<Account>?>()
    val removeResult = MutableLiveData<JsonObject?>()

    // Registers every boundary, including nested ones, as a location of the organization
    fun addGeoBoundaries(geoBoundaryList: List<GeoBoundary>, organizationId: String) {
        for (geoBoundary in geoBoundaryList) {
            Constants.addLocationGeoBoundary(geoBoundary, organizationId)
            // Recursion is depth-first with each parent registered before its children, e.g. A
            // containing B containing C registers A, then B, then C; a null or empty child list
            // ends that branch.
            if (geoBoundary.geoBoundaries != null && geoBoundary.geoBoundaries!!.size > 0) {
                addGeoBoundaries(geoBoundary.geoBoundaries!!, organizationId)
            }
        }
    }

    /**
     * Unlike the two lookups below, this one also makes the organization the current one in
     * Constants and registers all of its nested boundaries.
     */
    fun getGeoBoundary(context: Context, geoBoundaryId: String): LiveData<Resource<Organization>> {
        return object : NetworkBoundResource<Organization, Organization>(context) {
            override fun createCall(): LiveData<ApiResponse<Organization>> = AppModule.service.getGeoBoundary(Constants.getToken(null), geoBoundaryId)

            override fun saveCallResult(headers: Headers?, item: Organization?) {
                if (item != null) {
                    // The current id and organization are stored first, then the settings keyed by
                    // item.id.
                    Constants.setCurrentOrganizationId(item.id)
                    Constants.setOrganization(item)
                    if (item.paymentGateway != null) {
                        Constants.setOrgPaymentGateway(item.id, item.paymentGateway!!)
                    }
                    if (item.currency != null) {
                        Constants.setOrgCurrency(item.id, item.currency!!)
                    }
                    // The check here only skips an empty top-level list; the recursive method
                    // handles empty nested lists itself.
                    if (item.geoBoundaries != null && item.geoBoundaries!!.isNotEmpty()) {
                        addGeoBoundaries(item.geoBoundaries!!, item.id)
                    }
                }
                // Assigned even when item is null, so a null response clears whatever an earlier
                // lookup stored; LiveData.setValue must run on the main thread.
                organization.value = item
            }

            override fun loadSourceLiveData(): LiveData<Organization?> = organization
        }.asLiveData()
    }

    /**
     * Only the payment gateway and currency are copied into Constants; the current organization
     * and its boundaries are left unchanged.
     */
    fun getGeoBoundaryByLocationNumber(context: Context, locationNumber: String): LiveData<Resource<Organization>> {
        return object : NetworkBoundResource<Organization, Organization>(context) {
            override fun createCall(): LiveData<ApiResponse<Organization>> = AppModule.service.getGeoBoundaryByLocationNumber(Constants.getToken(null), locationNumber)

            override fun saveCallResult(headers: Headers?, item: Organization?) {
                if (item != null) {
                    if (item.paymentGateway != null) {
                        Constants.setOrgPaymentGateway(item.id, item.paymentGateway!!)
                    }
                }
                if (item != null) {
                    if (item.currency != null) {
                        Constants.setOrgCurrency(item.id, item.currency!!)
                    }
                }
                organization.value = item
            }

            override fun loadSourceLiveData(): LiveData<Organization?> = organization
        }.asLiveData()
    }

    /**
     * Same saving steps as the location-number lookup; only the service call differs.
     */
    fun getGeoBoundaryByValueCenterId(context: Context, valueCenterId: String): LiveData<Resource<Organization>> {
        return object : NetworkBoundResource<Organization, Organization>(context) {
            override fun createCall(): LiveData<ApiResponse<Organization>> = AppModule.service.getGeoBoundaryByValueCenterId(Constants.getToken(null), valueCenterId)

            override fun saveCallResult(headers: Headers?, item: Organization?) {
                if (item != null) {
                    if (item.paymentGateway != null) {
                        Constants.setOrgPaymentGateway(item.id, item.paymentGateway!!)
                    }
                }
                if (item != null) {
                    if (item.currency != null) {
                        Constants.setOrgCurrency(item.id, item.currency!!)
                    }
                }
                organization.value = item
            }

            override fun loadSourceLiveData(): LiveData<Organization?> = organization
        }.asLiveData()
    }

    fun addCustomerGeoBoundary(context: Context, geoBoundaryId: String, qrCode: String?, customerId: String, createdById: String): LiveData<Resource<List<Account>>> {
        return object : NetworkBoundResource<List<Account>, List<Account>>(context) {
            override fun saveCallResult(headers: Headers?, item: List<Account>?) {
                // Only the first account's organization is read, e.g. if two accounts belong to
                // different organizations, the second one's gateway is never stored.
                if (item != null && item.isNotEmpty()) {
                    if(item[0].organization?.paymentGateway != null) {
                        Constants.setOrgPaymentGateway(item[0].organization!!.id, item[0].organization!!.paymentGateway!!)
                    }
                }
                // An empty list is still assigned, so observers see an empty result rather than
                // the previous accounts.
                customerAccounts.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<Account>?> = customerAccounts

            override fun createCall(): LiveData<ApiResponse<List<Account>>> {
                // geoBoundaryId goes both into the call's path argument and into the request body;
                // qrCode may be null and is passed on as is.
                val cgb = CustomerGeoBoundaryParams(geoBoundaryId, qrCode, customerId, createdById)
                return AppModule.service.addCustomerGeoBoundary(Constants.getToken(null), geoBoundaryId, cgb)
            }
        }.asLiveData()
    }

    fun removeCustomerGeoBoundary(context: Context, geoBoundaryId: String, customerId: String, updatedById: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {
            /**
             * The raw JSON reply is kept without touching Constants; a null reply clears the
             * previous result.
             */
            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                removeResult.value = item
            }

            override fun loadSourceLiveData(): LiveData<JsonObject?> = removeResult

            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                // Built on each createCall, so every call sends the ids given to this method.
                val rcgb = RemoveCustomerGeoBoundaryParams(geoBoundaryId, customerId, updatedById)
                return AppModule.service.removeCustomerGeoBoundary(Constants.getToken(null), geoBoundaryId, rcgb)
            }
        }.asLiveData()
    }

}
