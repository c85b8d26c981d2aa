/*
 * Wraps the server's phone-number endpoints as LiveData for the UI. Each method builds an
 * anonymous NetworkBoundResource that supplies the request, stores a successful body and reads it
 * back through asLiveData(). Every method stores into its own private holder, so the results of
 * different operations do not overwrite each other. addPhoneNumber is the only method that changes
 * its input before sending. It splits a free-form number into country, area and exchange parts
 * with libphonenumber. addPhoneNumberAndVerify and verifyPhoneNumber return the raw JsonObject
 * bodies rather than model objects.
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
import com.telrotro.app.models.MobilePhone as PhoneNumber
import com.telrotro.app.pojo.PhoneNumberCodeParams
import com.telrotro.app.pojo.PhoneNumberParams
import com.telrotro.app.pojo.PhoneNumberWithVerifyParams
import com.telrotro.app.utilities.GeneralUtils
import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import okhttp3.Headers
import java.util.Locale

class PhoneNumbersRepository {
    /**
     * There is one holder per operation. Each holder is written only by that operation's
     * saveCallResult and read only by its loadSourceLiveData.
     */
    private val userPhoneNumbers = MutableLiveData<List<PhoneNumber>>()
    private val addedPhoneNumber = MutableLiveData<PhoneNumber>()
    private val addAndVerifyResult = MutableLiveData<JsonObject>()
    private val verifyResult = MutableLiveData<JsonObject>()

    fun addPhoneNumber(context: Context, userId: String, numberToParse: String): LiveData<Resource<PhoneNumber>> {
        return object : NetworkBoundResource<PhoneNumber, PhoneNumber>(context) {
            override fun createCall(): LiveData<ApiResponse<PhoneNumber>> {
                // Both codes stay empty when parsing fails. exchangeCode is given a value on both
                // the success and failure paths before it is sent.
                var countryCode = ""
                var areaCode = ""
                var exchangeCode: String
                val phoneUtil = PhoneNumberUtil.getInstance()
                // Split the number into country, area and local parts; if it can't be parsed, send only its digits
                try {
                    // The device locale's country is the default region. It is only needed for
                    // numbers written without a leading "+" and an international prefix.
                    val number = phoneUtil.parse(numberToParse, Locale.getDefault().country)
                    countryCode = number.countryCode.toString()
                    exchangeCode = phoneUtil.getNationalSignificantNumber(number)
                    // Example: "+1 212 555 0100" parses to country 1 and national significant
                    // number "2125550100". The destination-code length is 3, which gives area
                    // "212" and exchange "5550100".
                    val destCodeLength = phoneUtil.getLengthOfNationalDestinationCode(number)
                    // A length of 0 means the number has no separable area code, so areaCode stays
                    // empty and the whole national number is sent as exchangeCode.
                    if (destCodeLength > 0) {
                        areaCode = exchangeCode.substring(0, destCodeLength)
                        exchangeCode = exchangeCode.substring(destCodeLength)
                    }
                } catch (e: NumberParseException) {
                    // Keeps only the digits, for example "12-34 5" becomes "12345". The raw input
                    // is logged to Sentry so that unparseable numbers can be seen.
                    exchangeCode = PhoneNumberUtil.normalizeDigitsOnly(numberToParse)
                    GeneralUtils.logSentryErrorEvent("phoneUtil.parse:$numberToParse")
                }

                return AppModule.service.addPhoneNumber(Constants.getToken(null),
                        PhoneNumberParams(countryCode, areaCode, exchangeCode, userId))
            }
            override fun saveCallResult(headers: Headers?, item: PhoneNumber?) {
                addedPhoneNumber.value = item
            }

            override fun loadSourceLiveData(): LiveData<PhoneNumber> {
                return addedPhoneNumber
            }
        }.asLiveData()
    }

    /**
     * Does no parsing here. The caller's number and countryCode are passed through unchanged in
     * PhoneNumberWithVerifyParams, and the server's JSON reply is stored as the result.
     */
    fun addPhoneNumberAndVerify(context: Context, userId: String, number: String, countryCode: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {
            override fun createCall(): LiveData<ApiResponse<JsonObject>>
                    = AppModule.service.addPhoneNumberAndVerify(Constants.getToken(null), userId, PhoneNumberWithVerifyParams(countryCode, number))

            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                addAndVerifyResult.value = item
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return addAndVerifyResult
            }
        }.asLiveData()
    }

    /**
     * Fetches every phone number the server lists for the user and exposes it as the list result.
     */
    fun getUserPhoneNumbers(context: Context, userId: String): LiveData<Resource<List<PhoneNumber>>> {
        return object : NetworkBoundResource<List<PhoneNumber>, List<PhoneNumber>>(context) {
            override fun createCall(): LiveData<ApiResponse<List<PhoneNumber>>>
                    = AppModule.service.getUserPhoneNumbers(Constants.getToken(null), userId)

            override fun saveCallResult(headers: Headers?, item: List<PhoneNumber>?) {
                userPhoneNumbers.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<PhoneNumber>> {
                return userPhoneNumbers
            }
        }.asLiveData()
    }

    /**
     * Sends the user's verification code in PhoneNumberCodeParams. The server's JSON reply is kept
     * in its own holder, separate from the add-and-verify reply.
     */
    fun verifyPhoneNumber(context: Context, userId: String, code: String): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {
            override fun createCall(): LiveData<ApiResponse<JsonObject>>
                    = AppModule.service.verifyPhoneNumber(Constants.getToken(null), userId, PhoneNumberCodeParams(code))

            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                verifyResult.value = item
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return verifyResult
            }
        }.asLiveData()
    }
}
