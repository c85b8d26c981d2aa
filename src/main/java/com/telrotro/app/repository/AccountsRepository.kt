/*
 * Wraps account, payment, replenishment and membership requests to AppModule.service as observable
 * requests, with one public method per request. Each method returns an anonymous
 * NetworkBoundResource with three overrides. Its createCall sends the request with the token from
 * Constants.getToken(null). Its saveCallResult stores the response in one of this class's
 * MutableLiveData fields, and its loadSourceLiveData hands that same field back. The fields last
 * as long as the repository instance and are reused by every call of a method, and two pairs of
 * methods also share one field per pair. Three methods convert the response before storing it:
 * payment methods are parsed from a JSON:API string, and membership groups are built from Gson
 * JSON.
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
import com.telrotro.app.models.AccountReplenishmentDefault
import com.telrotro.app.models.PaymentMethod
import com.telrotro.app.models.SubAccount
import com.telrotro.app.models.Transaction
import com.telrotro.app.pojo.AccountCreditParams
import com.telrotro.app.pojo.AccountReplenishParams
import com.telrotro.app.pojo.CbordParams
import com.telrotro.app.pojo.DefaultPaymentMethodParams
import com.telrotro.app.pojo.DefaultReplenishmentParams
import com.telrotro.app.pojo.EmailAccountTransactionParams
import com.telrotro.app.pojo.PaymentMethodParams
import com.telrotro.app.pojo.StripeIntentParams
import com.telrotro.app.pojo.StripeKeyData
import com.telrotro.app.pojo.StripeKeyParams
import com.telrotro.app.pojo.TouchNetParams
import com.telrotro.app.pojo.TransactParams
import com.telrotro.app.pojo.UserMembershipAddParams
import com.telrotro.app.pojo.UserMembershipGroup
import com.telrotro.app.utilities.GeneralUtils
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.IOException
import java.util.TimeZone
import moe.banana.jsonapi2.Document
import okhttp3.Headers

/**
 * The class has no constructor state; all its state is the MutableLiveData fields below. Two
 * repository instances keep separate results, while repeated calls on one instance overwrite each
 * other's stored values.
 */
class AccountsRepository
{
  // This field is internal rather than private, so code in the same module can read or set the
  // transaction list without going through getAccountTransactions. It is the only field here that
  // is not private.
  internal val accountTransactions = MutableLiveData<List<Account>>()
  private val account = MutableLiveData<Account>()
  // This field is kept apart from account, so the result of updateAccount does not replace the
  // value stored by getAccount, and the reverse.
  private val accountUpdate = MutableLiveData<Account>()
  private val subAccount = MutableLiveData<SubAccount>()
  private val accountPaymentMethods = MutableLiveData<List<PaymentMethod>>()
  // Shared by getAccountPaymentsForm and getPayeezyPaymentsForm. Whichever of the two stores a
  // response last decides the value that both of their loadSourceLiveData overrides return.
  private val paymentsForm = MutableLiveData<String>()
  private val creditTransaction = MutableLiveData<Transaction?>()
  private val creditPlacetoPay = MutableLiveData<JsonObject?>()
  private val atrium = MutableLiveData<String?>()
  private val addedPaymentMethod = MutableLiveData<PaymentMethod>()
  private val defaultPaymentMethod = MutableLiveData<PaymentMethod?>()
  private val removedPaymentMethod = MutableLiveData<JsonNull?>()
  private val replenishmentDefaults = MutableLiveData<AccountReplenishmentDefault?>()
  // Written only by setReplenishmentDefaults, so the values that getReplenishmentDefaults keeps in
  // replenishmentDefaults are left as they were.
  private val replenishmentDefaultsUpdate = MutableLiveData<AccountReplenishmentDefault?>()
  private val joinedMembershipGroup = MutableLiveData<UserMembershipGroup?>()
  private val removedMembershipGroup = MutableLiveData<JsonObject?>()
  // A nullable array of nullable elements, matching what getUserMembershipGroups builds from each
  // JSON object with UserMembershipGroup.fromJson.
  private val membershipGroups = MutableLiveData<Array<UserMembershipGroup?>?>()
  private val communityGroups = MutableLiveData<JsonArray?>()
  private val emailedTransaction = MutableLiveData<JsonObject?>()
  private val touchNetAccount = MutableLiveData<JsonObject?>()
  private val cbordLink = MutableLiveData<JsonObject?>()
  private val transactLink = MutableLiveData<JsonObject?>()
  private val auxFundsUnlink = MutableLiveData<JsonObject?>()
  // Shared by getStripeIntent and getStripeKeys, which both store a StripeKeyData; the later
  // response of either replaces the earlier one.
  private val stripeKeys = MutableLiveData<StripeKeyData?>()
  private val qrShortcode = MutableLiveData<JsonObject?>()

  // Most parameters are optional. paymentMethodId and stripeToken default to an empty string
  // rather than null, and the Stripe intent, 3DS flag, return URL, Omise token and device fields
  // default to null. A caller therefore passes only the values its payment path uses, while
  // geoBoundaryId, userId, userAccountId and cvv must always be given, though cvv may be null.
  fun addCredit(context: Context, accountId: String, amount: Int, paymentMethodId: String? = "", stripeToken: String = "", stripePaymentIntent: String? = null, isStripe3DSCompatible: Boolean? = null, returnUrl: String? = null, omiseToken: String? = null, geoBoundaryId: String, userId: String, userAccountId: String, cvv: String?, deviceInfo: String? = null): LiveData<Resource<Transaction>>
  {
    // The first type argument matches the type that loadSourceLiveData returns, and the second
    // matches what createCall yields. Here both are Transaction, so the response is stored without
    // conversion.
    return object: NetworkBoundResource<Transaction, Transaction>(context)
    {
      override fun loadSourceLiveData(): LiveData<Transaction?> = creditTransaction

      /**
       * Arguments reach AccountCreditParams by position, so this order must match that
       * constructor. The literal "add credit" is fixed here rather than taken from the caller. The
       * token is read each time createCall runs, not when addCredit is called.
       */
      override fun createCall(): LiveData<ApiResponse<Transaction?>> = AppModule.service.addCredit(Constants.getToken(null), accountId, AccountCreditParams(userAccountId, amount, paymentMethodId, stripeToken, stripePaymentIntent, isStripe3DSCompatible, returnUrl, omiseToken, geoBoundaryId, userId, cvv, "add credit", deviceInfo))

      /**
       * setValue is only allowed on the main thread, so this override must be invoked there. A
       * null item is stored as null and replaces any earlier transaction.
       */
      override fun saveCallResult(headers: Headers?, item: Transaction?) {
        creditTransaction.setValue(item)
      }
    }.asLiveData()
  }

  // Unlike addCredit, paymentMethodId is required here and no Stripe, Omise, CVV or device data
  // can be passed. The response is kept as raw Gson JSON instead of a Transaction.
  fun addCreditPlacetoPay(context: Context, accountId: String, amount: Int, paymentMethodId: String, geoBoundaryId: String, userId: String, userAccountId: String): LiveData<Resource<JsonObject>>
  {
    return object: NetworkBoundResource<JsonObject, JsonObject>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonObject?> = creditPlacetoPay

      /**
       * The unused card fields are filled with an empty string and nulls in the same positions
       * addCredit uses. One fewer argument is passed than in addCredit, so the last
       * AccountCreditParams parameter takes its declared default.
       */
      override fun createCall(): LiveData<ApiResponse<JsonObject?>> = AppModule.service.addCreditPlacetoPay(Constants.getToken(null), accountId, AccountCreditParams(userAccountId, amount, paymentMethodId, "", null, null, null, null, geoBoundaryId, userId, null, "add credit"))

      override fun saveCallResult(headers: Headers?, item: JsonObject?) {
        creditPlacetoPay.setValue(item)
      }
    }.asLiveData()
  }

  // The caller builds the whole PaymentMethodParams; this method only adds the token and the
  // account ID.
  fun addPaymentMethod(context: Context, accountId: String, paymentMethodParams: PaymentMethodParams) : LiveData<Resource<PaymentMethod?>>
  {
    return object: NetworkBoundResource<PaymentMethod, PaymentMethod>(context)
    {
      override fun loadSourceLiveData(): LiveData<PaymentMethod?> = addedPaymentMethod

      override fun createCall(): LiveData<ApiResponse<PaymentMethod?>> = AppModule.service.addPaymentMethod(Constants.getToken(null), accountId, paymentMethodParams)

      override fun saveCallResult(headers: Headers?, item: PaymentMethod?) {
        addedPaymentMethod.setValue(item)
      }
    }.asLiveData()
  }

  // Wraps the given username and password in TouchNetParams and stores the JSON response without
  // parsing it.
  fun connectTouchNet(context: Context, accountId: String, username: String, password: String): LiveData<Resource<JsonObject?>>
  {
    return object: NetworkBoundResource<JsonObject, JsonObject>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonObject?> = touchNetAccount

      override fun createCall(): LiveData<ApiResponse<JsonObject?>> = AppModule.service.connectTouchNetAccount(Constants.getToken(null), accountId, TouchNetParams(username, password))

      override fun saveCallResult(headers: Headers?, item: JsonObject?) {
        touchNetAccount.setValue(item)
      }
    }.asLiveData()
  }

  fun emailAccountTransaction(context: Context, accountTransactionId: String): LiveData<Resource<JsonObject?>>
  {
    return object: NetworkBoundResource<JsonObject, JsonObject>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonObject?> = emailedTransaction

      /**
       * Sends the device's default time zone ID, a string such as "Europe/London", with the
       * request. The ID is read when createCall runs.
       */
      override fun createCall(): LiveData<ApiResponse<JsonObject?>> = AppModule.service.emailAccountTransaction(Constants.getToken(null), accountTransactionId, EmailAccountTransactionParams(TimeZone.getDefault().id))

      override fun saveCallResult(headers: Headers?, item: JsonObject?) {
        emailedTransaction.setValue(item)
      }
    }.asLiveData()
  }

  // Stores into account, which updateAccount does not write to.
  fun getAccount(context: Context, accountId: String) : LiveData<Resource<Account?>>
  {
    return object: NetworkBoundResource<Account, Account>(context)
    {
      override fun loadSourceLiveData(): LiveData<Account?> = account

      override fun createCall(): LiveData<ApiResponse<Account?>> = AppModule.service.getAccount(Constants.getToken(null), accountId)

      override fun saveCallResult(headers: Headers?, item: Account?) {
        account.setValue(item)
      }
    }.asLiveData()
  }

  fun getAccountPaymentMethods(context: Context, accountId: String): LiveData<Resource<List<PaymentMethod>?>>
  {
    // The API result type here is String, not the list. The raw body is decoded into PaymentMethod
    // objects in saveCallResult.
    return object: NetworkBoundResource<List<PaymentMethod>, String>(context)
    {
      override fun loadSourceLiveData(): LiveData<List<PaymentMethod>?> = accountPaymentMethods

      override fun createCall(): LiveData<ApiResponse<String?>> = AppModule.service.getAccountPaymentMethods(Constants.getToken(null), accountId)

      override fun saveCallResult(headers: Headers?, item: String?)
      {
        try {
          // Parses the body as a JSON:API Document with Moshi, turns it into an array document and
          // casts that to List<PaymentMethod>?. A null body or a null parse result stores null.
          // Generic types are erased at runtime, so the cast does not check each element.
          accountPaymentMethods.value = item?.let { AppModule.moshi.adapter(Document::class.java).fromJson(it)?.asArrayDocument() } as List<PaymentMethod>?
        } catch (e: IOException)
        {
          GeneralUtils.logSentryErrorEvent("fromJson(List<PyamentMethod>)")
        }
      }
    }.asLiveData()
  }

  fun getAccountPaymentsForm(context: Context, accountId: String, isOneTime: Boolean?, amount: Int?, geoBoundaryId: String?): LiveData<Resource<String?>>
  {
    return object: NetworkBoundResource<String?, String?>(context)
    {
      override fun loadSourceLiveData(): LiveData<String?> = paymentsForm

      /**
       * The literal "android" is sent on every request, together with the one-time flag, amount
       * and geo boundary, any of which may be null.
       */
      override fun createCall(): LiveData<ApiResponse<String?>> = AppModule.service.getAccountPaymentsForm(Constants.getToken(null), accountId, "android", isOneTime, amount, geoBoundaryId)

      override fun saveCallResult(headers: Headers?, item: String?) {
        paymentsForm.setValue(item)
      }
    }.asLiveData()
  }

  fun getAccountTransactions(context: Context, userId: String, organizationId: String, geoBoundaryId: String): LiveData<Resource<List<Account>?>>
  {
    return object: NetworkBoundResource<List<Account>, List<Account>>(context)
    {
      override fun loadSourceLiveData(): LiveData<List<Account>?> = accountTransactions

      /**
       * The last argument is the fixed string "account-transactions", passed on every request
       * alongside the user, organization and geo boundary IDs.
       */
      override fun createCall(): LiveData<ApiResponse<List<Account>?>> = AppModule.service.getAccountTransactions(Constants.getToken(null), userId, organizationId, geoBoundaryId, "account-transactions")

      override fun saveCallResult(headers: Headers?, item: List<Account>?) {
        accountTransactions.setValue(item)
      }
    }.asLiveData()
  }

  fun getAtrium(context: Context, accountId: String): LiveData<Resource<String?>>
  {
    // The result is a plain string kept in atrium; no parsing happens here.
    return object: NetworkBoundResource<String, String?>(context)
    {
      override fun loadSourceLiveData(): LiveData<String?> = atrium

      override fun createCall(): LiveData<ApiResponse<String?>> = AppModule.service.getAtrium(Constants.getToken(null), accountId)

      override fun saveCallResult(headers: Headers?, item: String?) {
        atrium.setValue(item)
      }
    }.asLiveData()
  }

  fun getCommunityGroups(context: Context, orgId: String): LiveData<Resource<JsonArray?>>
  {
    return object: NetworkBoundResource<JsonArray, JsonArray>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonArray?> = communityGroups

      override fun createCall(): LiveData<ApiResponse<JsonArray?>> = AppModule.service.getCommunityGroups(Constants.getToken(null), orgId)

      override fun saveCallResult(headers: Headers?, item: JsonArray?) {
        communityGroups.setValue(item)
      }
    }.asLiveData()
  }

  // Writes into the same paymentsForm field as getAccountPaymentsForm, so a response from one
  // replaces the form the other stored.
  fun getPayeezyPaymentsForm(context: Context, accountId: String): LiveData<Resource<String?>>
  {
    return object: NetworkBoundResource<String, String?>(context)
    {
      override fun loadSourceLiveData(): LiveData<String?> = paymentsForm

      override fun createCall(): LiveData<ApiResponse<String?>> = AppModule.service.getPayeezyPaymentsForm(Constants.getToken(null), accountId)

      override fun saveCallResult(headers: Headers?, item: String?) {
        paymentsForm.setValue(item)
      }
    }.asLiveData()
  }

  // Reads into replenishmentDefaults; setReplenishmentDefaults keeps its result in a separate
  // field, so this value is not refreshed by a later update.
  fun getReplenishmentDefaults(context: Context, accountId: String, geoBoundaryId: String): LiveData<Resource<AccountReplenishmentDefault?>>
  {
    return object: NetworkBoundResource<AccountReplenishmentDefault, AccountReplenishmentDefault>(context)
    {
      override fun loadSourceLiveData(): LiveData<AccountReplenishmentDefault?> = replenishmentDefaults

      override fun createCall(): LiveData<ApiResponse<AccountReplenishmentDefault?>> = AppModule.service.getReplenishmentDefaults(Constants.getToken(null), accountId, geoBoundaryId)

      override fun saveCallResult(headers: Headers?, item: AccountReplenishmentDefault?) {
        replenishmentDefaults.setValue(item)
      }
    }.asLiveData()
  }

  // Sends the amount and list of types in StripeIntentParams without any account ID. The result
  // shares stripeKeys with getStripeKeys.
  fun getStripeIntent(context: Context, amount: Int, types: List<String>): LiveData<Resource<StripeKeyData?>>
  {
    return object: NetworkBoundResource<StripeKeyData, StripeKeyData>(context)
    {
      override fun loadSourceLiveData(): LiveData<StripeKeyData?> = stripeKeys

      override fun createCall(): LiveData<ApiResponse<StripeKeyData?>> = AppModule.service.getStripePaymentIntent(Constants.getToken(null), StripeIntentParams(amount, types))

      override fun saveCallResult(headers: Headers?, item: StripeKeyData?) {
        stripeKeys.setValue(item)
      }
    }.asLiveData()
  }

  // Sends the caller's nonce in StripeKeyParams. The result lands in the same stripeKeys field
  // that getStripeIntent writes.
  fun getStripeKeys(context: Context, userNonce: String): LiveData<Resource<StripeKeyData?>>
  {
    return object: NetworkBoundResource<StripeKeyData, StripeKeyData>(context)
    {
      override fun loadSourceLiveData(): LiveData<StripeKeyData?> = stripeKeys

      override fun createCall(): LiveData<ApiResponse<StripeKeyData?>> = AppModule.service.getStripeKeys(Constants.getToken(null), StripeKeyParams(userNonce))

      override fun saveCallResult(headers: Headers?, item: StripeKeyData?) {
        stripeKeys.setValue(item)
      }
    }.asLiveData()
  }

  fun getSubAccount(context: Context, accountId: String, geoBoundaryId: String) : LiveData<Resource<SubAccount?>>
  {
    return object: NetworkBoundResource<SubAccount, SubAccount>(context)
    {
      override fun loadSourceLiveData(): LiveData<SubAccount?> = subAccount

      override fun createCall(): LiveData<ApiResponse<SubAccount?>> = AppModule.service.getSubAccount(Constants.getToken(null), accountId, geoBoundaryId)

      override fun saveCallResult(headers: Headers?, item: SubAccount?) {
        subAccount.setValue(item)
      }
    }.asLiveData()
  }

  fun getUserMembershipGroups(context: Context, userId: String, orgId: String): LiveData<Resource<Array<UserMembershipGroup?>?>>
  {
    // Requests a Gson JsonArray but stores an array of UserMembershipGroup, so the conversion
    // happens in saveCallResult.
    return object: NetworkBoundResource<Array<UserMembershipGroup?>, JsonArray?>(context)
    {
      override fun loadSourceLiveData(): LiveData<Array<UserMembershipGroup?>?> = membershipGroups

      override fun createCall(): LiveData<ApiResponse<JsonArray?>> = AppModule.service.getUserMembershipGroups(Constants.getToken(null), userId, orgId)

      override fun saveCallResult(headers: Headers?, item: JsonArray?)
      {
        // A null body leaves membershipGroups unchanged. Otherwise each element is cast to
        // JsonObject, which throws ClassCastException for any element that is not an object, and
        // each is converted in order. For example, a body of two objects stores a two-element
        // array, and an empty JSON array stores an empty array.
        item?.let { membershipGroups.value = it.map { UserMembershipGroup.fromJson(it as JsonObject) }.toTypedArray() }
      }
    }.asLiveData()
  }

  // Takes no ID: the request carries only the token.
  fun getUserShortcodeForQrPayment(context: Context): LiveData<Resource<JsonObject?>>
  {
    return object: NetworkBoundResource<JsonObject, JsonObject>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonObject?> = qrShortcode

      override fun createCall(): LiveData<ApiResponse<JsonObject?>> = AppModule.service.getUserShortcodeForQrPayment(Constants.getToken(null))

      override fun saveCallResult(headers: Headers?, item: JsonObject?) {
        qrShortcode.setValue(item)
      }
    }.asLiveData()
  }

  fun joinUserMembershipGroup(context: Context, userId: String, orgId: String, groupName: String): LiveData<Resource<UserMembershipGroup?>>
  {
    return object: NetworkBoundResource<UserMembershipGroup, JsonObject?>(context)
    {
      override fun loadSourceLiveData(): LiveData<UserMembershipGroup?> = joinedMembershipGroup

      /**
       * orgId is passed as its own argument, while groupName and userId are wrapped in
       * UserMembershipAddParams.
       */
      override fun createCall(): LiveData<ApiResponse<JsonObject?>> = AppModule.service.joinUserMembershipGroup(Constants.getToken(null), orgId, UserMembershipAddParams(groupName, userId))

      override fun saveCallResult(headers: Headers?, item: JsonObject?) {
        // A null body leaves joinedMembershipGroup unchanged instead of clearing it, unlike most
        // other saveCallResult overrides here, which store null.
        if (item != null) { joinedMembershipGroup.value = UserMembershipGroup.fromJson(item) }
      }
    }.asLiveData()
  }

  fun linkCbord(context: Context, accountId: String, token: String): LiveData<Resource<JsonObject?>>
  {
    return object: NetworkBoundResource<JsonObject, JsonObject>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonObject?> = cbordLink

      /**
       * The caller's token is wrapped in CbordParams and sent along with the session token from
       * Constants.getToken.
       */
      override fun createCall(): LiveData<ApiResponse<JsonObject?>> = AppModule.service.linkCbordAccount(Constants.getToken(null), accountId, CbordParams(token))

      override fun saveCallResult(headers: Headers?, item: JsonObject?) {
        cbordLink.setValue(item)
      }
    }.asLiveData()
  }

  fun linkTransact(context: Context, accountId: String, xml: String): LiveData<Resource<JsonObject?>>
  {
    return object: NetworkBoundResource<JsonObject, JsonObject>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonObject?> = transactLink

      /**
       * The xml string is sent inside TransactParams as given; this method does not inspect its
       * content.
       */
      override fun createCall(): LiveData<ApiResponse<JsonObject?>> = AppModule.service.linkTransactAccount(Constants.getToken(null), accountId, TransactParams(xml))

      override fun saveCallResult(headers: Headers?, item: JsonObject?) {
        transactLink.setValue(item)
      }
    }.asLiveData()
  }

  fun removePaymentMethod(context: Context, paymentMethodId: String): LiveData<Resource<JsonNull?>>
  {
    return object: NetworkBoundResource<JsonNull, JsonNull>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonNull?> = removedPaymentMethod

      /**
       * Only the payment method ID is sent. The stored result is the JsonNull? the call yields, so
       * it carries no payment method data.
       */
      override fun createCall(): LiveData<ApiResponse<JsonNull?>> = AppModule.service.removePaymentMethod(Constants.getToken(null), paymentMethodId)

      override fun saveCallResult(headers: Headers?, item: JsonNull?) {
        removedPaymentMethod.setValue(item)
      }
    }.asLiveData()
  }

  fun removeUserMembershipGroup(context: Context, userId: String, orgId: String, groupId: Int): LiveData<Resource<JsonObject?>>
  {
    return object: NetworkBoundResource<JsonObject, JsonObject>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonObject?> = removedMembershipGroup

      /**
       * groupId is an Int here, while the user and organization IDs are strings.
       */
      override fun createCall(): LiveData<ApiResponse<JsonObject?>> = AppModule.service.removeUserMembershipGroup(Constants.getToken(null), userId, orgId, groupId)

      override fun saveCallResult(headers: Headers?, item: JsonObject?) {
        removedMembershipGroup.setValue(item)
      }
    }.asLiveData()
  }

  fun setPaymentMethodDefault(context: Context, paymentMethodId: String, defaultPaymentMethodParams: DefaultPaymentMethodParams): LiveData<Resource<PaymentMethod?>>
  {
    return object: NetworkBoundResource<PaymentMethod, PaymentMethod>(context)
    {
      override fun loadSourceLiveData(): LiveData<PaymentMethod?> = defaultPaymentMethod

      /**
       * The caller supplies DefaultPaymentMethodParams. The returned PaymentMethod goes into
       * defaultPaymentMethod, not addedPaymentMethod or the accountPaymentMethods list.
       */
      override fun createCall(): LiveData<ApiResponse<PaymentMethod?>> = AppModule.service.setPaymentMethodDefault(Constants.getToken(null), paymentMethodId, defaultPaymentMethodParams)

      override fun saveCallResult(headers: Headers?, item: PaymentMethod?) {
        defaultPaymentMethod.setValue(item)
      }
    }.asLiveData()
  }

  fun setReplenishmentDefaults(context: Context, accountId: String, params: DefaultReplenishmentParams): LiveData<Resource<AccountReplenishmentDefault?>>
  {
    return object: NetworkBoundResource<AccountReplenishmentDefault, AccountReplenishmentDefault>(context)
    {
      override fun loadSourceLiveData(): LiveData<AccountReplenishmentDefault?> = replenishmentDefaultsUpdate

      /**
       * The caller's DefaultReplenishmentParams are sent unchanged with the account ID.
       */
      override fun createCall(): LiveData<ApiResponse<AccountReplenishmentDefault?>> = AppModule.service.setReplenishmentDefaults(Constants.getToken(null), accountId, params)

      override fun saveCallResult(headers: Headers?, item: AccountReplenishmentDefault?) {
        replenishmentDefaultsUpdate.setValue(item)
      }
    }.asLiveData()
  }

  fun unlinkAuxFunds(context: Context, accountId: String): LiveData<Resource<JsonObject?>>
  {
    return object: NetworkBoundResource<JsonObject, JsonObject>(context)
    {
      override fun loadSourceLiveData(): LiveData<JsonObject?> = auxFundsUnlink

      /**
       * Only the account ID is sent; the JSON response is stored without parsing.
       */
      override fun createCall(): LiveData<ApiResponse<JsonObject?>> = AppModule.service.unlinkAuxFundsAccount(Constants.getToken(null), accountId)

      override fun saveCallResult(headers: Headers?, item: JsonObject?) {
        auxFundsUnlink.setValue(item)
      }
    }.asLiveData()
  }

  fun updateAccount(context: Context, accountId: String, accountReplenishParams: AccountReplenishParams): LiveData<Resource<Account?>>
  {
    return object: NetworkBoundResource<Account, Account>(context)
    {
      override fun loadSourceLiveData(): LiveData<Account?> = accountUpdate

      /**
       * Stores into accountUpdate, separate from account, so the value held for getAccount is not
       * refreshed by this call.
       */
      override fun createCall(): LiveData<ApiResponse<Account?>> = AppModule.service.updateAccount(Constants.getToken(null), accountId, accountReplenishParams)

      override fun saveCallResult(headers: Headers?, item: Account?) {
        accountUpdate.setValue(item)
      }
    }.asLiveData()
  }
}
