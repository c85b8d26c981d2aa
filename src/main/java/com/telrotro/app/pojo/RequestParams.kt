/*
 * Request bodies are plain immutable classes, one per call: a caller builds one and hands it to
 * Gson, which writes each backing field as a key and, by default, leaves out null ones. Several
 * bodies carry a phone number as separate country, area and local parts, the three pieces
 * GeneralUtils.separatePhoneAndAreaCode returns.
 */
package com.telrotro.app.pojo

// Request bodies of the REST API, sent as JSON by Gson.

class AccountCreditParams(
    val userAccountId: String,
    val amount: Int,
    val paymentMethodId: String?,
    val stripeToken: String,
    val stripePaymentIntent: String?,
    val isStripe3DSCompatible: Boolean?,
    val returnUrl: String?,
    val omiseToken: String?,
    val geoBoundaryId: String,
    val userId: String,
    val cvv: String?,
    val description: String,
    val deviceInfo: String? = null
)

/**
 * Gson reads the backing field, which keeps the is prefix of a Kotlin Boolean property, so the key
 * stays isReplenish.
 */
class AccountReplenishParams(val isReplenish: Boolean, val replenishAmount: Int, val thresholdAmount: Int)

class CbordParams(val token: String)

class DefaultPaymentMethodParams(val accountId: String, val isDefault: Boolean)

class DefaultReplenishmentParams(val geoBoundaryId: String, val replenishAmount: Int, val thresholdAmount: Int)

class EmailAccountTransactionParams(val timeZone: String)

class PaymentMethodParams(val token: String, val geoBoundaryId: String?)

class StripeIntentParams(val amount: Int, val paymentMethodTypes: List<String>)

class StripeKeyParams(val userNonce: String)

class TouchNetParams(val username: String, val password: String)

class TransactParams(val xml: String)

class UserMembershipAddParams(val groupName: String, val userId: String)

class ChangePasswordParams(val userId: String, val currentPassword: String, val newPassword: String)

/**
 * Names the user either by email or by the three phone parts, all nullable, so both ways of
 * signing in fit one body; password and deviceToken are non-null.
 */
class LoginParams(
    val email: String?,
    val phoneCountryCode: String?,
    val phoneAreaCode: String?,
    val phoneNumber: String?,
    val password: String,
    val deviceToken: String
)

class RegisterCustomerParams(
    val firstName: String,
    val lastName: String,
    val email: String,
    val password: String,
    val phoneCountryCode: String?,
    val phoneAreaCode: String?,
    val phoneNumber: String?,
    val universalOptOutSms: Boolean,
    val universalOptOutEmail: Boolean,
    val deviceToken: String
)

class ResetPasswordParams(val email: String?, val phoneCountryCode: String?, val phoneAreaCode: String?, val phoneNumber: String?)

class ForceLogoutParams(val deviceToken: String)

class MobilePaymentParams(val mobilePaymentToken: String, val geoBoundaryId: String, val userAccountId: String, val roomId: String)

class PushNotificationParams(val token: String, val userId: String, val client: String, val platform: String)

class UserCertParams(val publicKey: String)

class CustomerGeoBoundaryParams(val geoBoundaryId: String, val qrCode: String?, val customerId: String, val createdById: String)

class RemoveCustomerGeoBoundaryParams(val geoBoundaryId: String, val customerId: String, val updatedById: String)

class GetPriceParams(val createdById: String, val commandType: String)

/**
 * useRewardsCredit defaults to false only for Kotlin callers; Java code must pass it.
 */
class RemoteVendParams(val vendAmount: Int, val userAccountId: String, val useRewardsCredit: Boolean = false)

class UserMachineParams(val userId: String, val machineId: String)

class MailboxNotificationParams(val isRead: Boolean)

class PhoneNumberCodeParams(val code: String)

class PhoneNumberParams(val countryCode: String, val areaCode: String, val exchangeCode: String, val userId: String)

class PhoneNumberWithVerifyParams(val countryCode: String, val number: String)

class PromoCodeParams(val userId: String, val promoCode: String, val roomId: String)

/**
 * The nullable parts fit the three nulls separatePhoneAndAreaCode gives for an empty number;
 * UserProfileParams nests this as its phone object.
 */
class PhoneParams(val countryCode: String?, val areaCode: String?, val number: String?)

class UserProfileParams(
    val userId: String,
    val firstName: String,
    val lastName: String,
    val email: String?,
    val universalOptOutSms: Boolean,
    val universalOptOutEmail: Boolean,
    val phone: PhoneParams,
    val locale: String
)

class VerifyEmailParams(val code: String, val userId: String)

class SubscriptionParams(val userId: String, val phone: String?, val email: String?, val roomId: String, val machineId: String)

class VtmSessionParams(val roomId: String?)
