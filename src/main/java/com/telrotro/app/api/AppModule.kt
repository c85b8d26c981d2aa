package com.telrotro.app.api

import com.squareup.moshi.Moshi
import com.telrotro.app.models.PaymentMethod
import moe.banana.jsonapi2.DocumentAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The API client. The backend's address is a setting: the system property "app.baseUrl", else
 * DEFAULT_BASE_URL; setting baseUrl points later calls at another server.
 */
object AppModule {
    const val DEFAULT_BASE_URL = "https://api.appservice.example/"

    private var client: ApiService? = null

    @JvmStatic
    var baseUrl: String = System.getProperty("app.baseUrl") ?: DEFAULT_BASE_URL
        set(value) {
            field = value
            client = null
        }

    @JvmStatic
    val service: ApiService
        get() = client ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .build()
            .create(ApiService::class.java)
            .also { client = it }

    /** Reads JSON:API documents; each resource type maps to its model class. */
    @JvmStatic
    val moshi: Moshi = Moshi.Builder()
        .add(DocumentAdapterFactory(mapOf("payment-methods" to PaymentMethod::class.java)))
        .build()
}
