/*
 * Declares each backend endpoint the app calls as a Retrofit method, and AppModule builds the
 * implementation against its base URL. Every path here is resolved relative to that address. Each
 * method returns LiveData<ApiResponse<T>>, which LiveDataCallAdapterFactory turns into a call that
 * runs once an observer becomes active. That LiveData then posts either the decoded body and
 * headers or, for a non-2xx reply, a null body with the server's error message. Model classes and
 * JSON trees are decoded by Gson, while String bodies come through the scalars converter as raw
 * text. Apart from login, registerCustomer and resetPassword, every method takes the session token
 * as its first argument and sends it in the TOKEN header.
 */
package com.telrotro.app.api;

import androidx.lifecycle.LiveData;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.telrotro.app.models.Account;
import com.telrotro.app.models.AccountReplenishmentDefault;
import com.telrotro.app.models.CycleBundle;
import com.telrotro.app.models.Machine;
import com.telrotro.app.models.MachineCommand;
import com.telrotro.app.models.MachineRewards;
import com.telrotro.app.models.Message;
import com.telrotro.app.models.MobilePhone;
import com.telrotro.app.models.Organization;
import com.telrotro.app.models.PaymentMethod;
import com.telrotro.app.models.PromoCodeResponse;
import com.telrotro.app.models.RewardsProgram;
import com.telrotro.app.models.ScannedMachine;
import com.telrotro.app.models.Room;
import com.telrotro.app.models.SubAccount;
import com.telrotro.app.models.Transaction;
import com.telrotro.app.models.User;
import com.telrotro.app.models.WashAlertContact;
import com.telrotro.app.pojo.AccountCreditParams;
import com.telrotro.app.pojo.AccountReplenishParams;
import com.telrotro.app.pojo.CbordParams;
import com.telrotro.app.pojo.ChangePasswordParams;
import com.telrotro.app.pojo.CustomerGeoBoundaryParams;
import com.telrotro.app.pojo.DefaultPaymentMethodParams;
import com.telrotro.app.pojo.DefaultReplenishmentParams;
import com.telrotro.app.pojo.EmailAccountTransactionParams;
import com.telrotro.app.pojo.ForceLogoutParams;
import com.telrotro.app.pojo.GetPriceParams;
import com.telrotro.app.pojo.LoginParams;
import com.telrotro.app.pojo.MailboxNotificationParams;
import com.telrotro.app.pojo.MobilePaymentParams;
import com.telrotro.app.pojo.PaymentMethodParams;
import com.telrotro.app.pojo.PhoneNumberCodeParams;
import com.telrotro.app.pojo.PhoneNumberParams;
import com.telrotro.app.pojo.PhoneNumberWithVerifyParams;
import com.telrotro.app.pojo.PromoCodeParams;
import com.telrotro.app.pojo.PushNotificationParams;
import com.telrotro.app.pojo.RegisterCustomerParams;
import com.telrotro.app.pojo.RemoteVendParams;
import com.telrotro.app.pojo.RemoveCustomerGeoBoundaryParams;
import com.telrotro.app.pojo.ResetPasswordParams;
import com.telrotro.app.pojo.StartParams;
import com.telrotro.app.pojo.StripeIntentParams;
import com.telrotro.app.pojo.StripeKeyData;
import com.telrotro.app.pojo.StripeKeyParams;
import com.telrotro.app.pojo.SubscriptionParams;
import com.telrotro.app.pojo.TouchNetParams;
import com.telrotro.app.pojo.TransactParams;
import com.telrotro.app.pojo.UserCertParams;
import com.telrotro.app.pojo.UserMachineParams;
import com.telrotro.app.pojo.UserMembershipAddParams;
import com.telrotro.app.pojo.UserProfileParams;
import com.telrotro.app.pojo.VerifyEmailParams;
import com.telrotro.app.pojo.VtmSessionParams;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's REST API. The session token goes in the TOKEN header.
 */
public interface ApiService {

    String TOKEN = "alliancels-auth-token";

    // Authentication and users

    @POST("auth/login")
    LiveData<ApiResponse<User>> login(@Body LoginParams params);

    /**
     * Sends the current session token together with ChangePasswordParams, and the reply body is
     * decoded into a User, the same type login returns.
     */
    @POST("auth/change-password")
    LiveData<ApiResponse<User>> changePassword(@Header(TOKEN) String token, @Body ChangePasswordParams params);

    /**
     * Has no TOKEN header, so the request carries no session token, and a 2xx reply is decoded
     * into a User.
     */
    @POST("customers")
    LiveData<ApiResponse<User>> registerCustomer(@Body RegisterCustomerParams params);

    /**
     * Carries no session token; the caller supplies the value of an "alliancels-client" header
     * instead. The reply stays a Gson JsonObject rather than a model, so callers read its fields
     * by name.
     */
    @POST("auth/reset-password")
    LiveData<ApiResponse<JsonObject>> resetPassword(@Header("alliancels-client") String client, @Body ResetPasswordParams params);

    /**
     * Retrofit substitutes userId into the path and URL-encodes it; for example, userId "u1" gives
     * GET users/u1 relative to the base URL.
     */
    @GET("users/{userId}")
    LiveData<ApiResponse<User>> getUser(@Header(TOKEN) String token, @Path("userId") String userId);

    /**
     * Gson maps the JSON array into a List<Account>, filling the id and organization fields that
     * Account declares.
     */
    @GET("users/{userId}/accounts")
    LiveData<ApiResponse<List<Account>>> getUserAccounts(@Header(TOKEN) String token, @Path("userId") String userId);

    /**
     * The promo code travels in the body rather than the path, and the reply maps to
     * PromoCodeResponse.
     */
    @POST("promo-codes/redeem")
    LiveData<ApiResponse<PromoCodeResponse>> redeemPromoCode(@Header(TOKEN) String token, @Body PromoCodeParams params);

    @POST("users/{userId}/deletion-request")
    LiveData<ApiResponse<JsonObject>> requestAccountDeletion(@Header(TOKEN) String token, @Path("userId") String userId);

    /**
     * Like the deletion request, this sends only the path and token; verifyEmail below is the
     * variant that sends a VerifyEmailParams body.
     */
    @POST("users/{userId}/verify-email/resend")
    LiveData<ApiResponse<JsonObject>> resendVerifyEmail(@Header(TOKEN) String token, @Path("userId") String userId);

    /**
     * A PUT with UserProfileParams as the body; the updated User comes back as the reply.
     */
    @PUT("users/{userId}")
    LiveData<ApiResponse<User>> updateUserProfile(@Header(TOKEN) String token, @Path("userId") String userId, @Body UserProfileParams params);

    @POST("users/{userId}/verify-email")
    LiveData<ApiResponse<JsonObject>> verifyEmail(@Header(TOKEN) String token, @Path("userId") String userId, @Body VerifyEmailParams params);

    // Accounts and payments

    @POST("accounts/{accountId}/credit")
    LiveData<ApiResponse<Transaction>> addCredit(@Header(TOKEN) String token, @Path("accountId") String accountId, @Body AccountCreditParams params);

    /**
     * Takes the same body type as addCredit, but on a deeper route, and its reply stays a
     * JsonObject instead of a Transaction.
     */
    @POST("accounts/{accountId}/credit/placetopay")
    LiveData<ApiResponse<JsonObject>> addCreditPlacetoPay(@Header(TOKEN) String token, @Path("accountId") String accountId, @Body AccountCreditParams params);

    @POST("accounts/{accountId}/payment-methods")
    LiveData<ApiResponse<PaymentMethod>> addPaymentMethod(@Header(TOKEN) String token, @Path("accountId") String accountId, @Body PaymentMethodParams params);

    @POST("accounts/{accountId}/touchnet")
    LiveData<ApiResponse<JsonObject>> connectTouchNetAccount(@Header(TOKEN) String token, @Path("accountId") String accountId, @Body TouchNetParams params);

    /**
     * Addresses an account transaction by its own id rather than an account id.
     */
    @POST("account-transactions/{accountTransactionId}/email")
    LiveData<ApiResponse<JsonObject>> emailAccountTransaction(@Header(TOKEN) String token, @Path("accountTransactionId") String accountTransactionId, @Body EmailAccountTransactionParams params);

    @GET("accounts/{accountId}")
    LiveData<ApiResponse<Account>> getAccount(@Header(TOKEN) String token, @Path("accountId") String accountId);

    /** A JSON:API document, parsed by the caller. */
    @GET("accounts/{accountId}/payment-methods")
    LiveData<ApiResponse<String>> getAccountPaymentMethods(@Header(TOKEN) String token, @Path("accountId") String accountId);

    /**
     * Returns raw text through the scalars converter. Every query value is a nullable wrapper, and
     * Retrofit leaves out any that is null. For example, platform "android", isOneTime null,
     * amount 500 and geoBoundaryId null give payments-form?platform=android&amount=500.
     */
    @GET("accounts/{accountId}/payments-form")
    LiveData<ApiResponse<String>> getAccountPaymentsForm(@Header(TOKEN) String token, @Path("accountId") String accountId, @Query("platform") String platform,
            @Query("isOneTime") Boolean isOneTime, @Query("amount") Integer amount, @Query("geoBoundaryId") String geoBoundaryId);

    /**
     * The path is per user, while organizationId, geoBoundaryId and type narrow the result as
     * query parameters, each dropped when null. The body is decoded as List<Account>.
     */
    @GET("users/{userId}/account-transactions")
    LiveData<ApiResponse<List<Account>>> getAccountTransactions(@Header(TOKEN) String token, @Path("userId") String userId, @Query("organizationId") String organizationId,
            @Query("geoBoundaryId") String geoBoundaryId, @Query("type") String type);

    /**
     * Declared as String, so the reply is the raw response text, as with the other String-typed
     * endpoints.
     */
    @GET("accounts/{accountId}/atrium")
    LiveData<ApiResponse<String>> getAtrium(@Header(TOKEN) String token, @Path("accountId") String accountId);

    /**
     * Kept as a JsonArray, so callers read the element shape themselves.
     */
    @GET("organizations/{organizationId}/community-groups")
    LiveData<ApiResponse<JsonArray>> getCommunityGroups(@Header(TOKEN) String token, @Path("organizationId") String organizationId);

    @GET("accounts/{accountId}/payeezy-form")
    LiveData<ApiResponse<String>> getPayeezyPaymentsForm(@Header(TOKEN) String token, @Path("accountId") String accountId);

    /**
     * Reads the top-up settings for one facility through the geoBoundaryId query. If the JSON
     * leaves out replenishAmount or thresholdAmount, the field stays 0.
     */
    @GET("accounts/{accountId}/replenishment-defaults")
    LiveData<ApiResponse<AccountReplenishmentDefault>> getReplenishmentDefaults(@Header(TOKEN) String token, @Path("accountId") String accountId, @Query("geoBoundaryId") String geoBoundaryId);

    /**
     * The PUT counterpart of the read above: the body carries the new defaults, and the stored
     * AccountReplenishmentDefault comes back.
     */
    @PUT("accounts/{accountId}/replenishment-defaults")
    LiveData<ApiResponse<AccountReplenishmentDefault>> setReplenishmentDefaults(@Header(TOKEN) String token, @Path("accountId") String accountId, @Body DefaultReplenishmentParams params);

    /**
     * Both Stripe calls reply with StripeKeyData and have no path parameter; they differ only in
     * the route and the body type.
     */
    @POST("stripe/payment-intents")
    LiveData<ApiResponse<StripeKeyData>> getStripePaymentIntent(@Header(TOKEN) String token, @Body StripeIntentParams params);

    @POST("stripe/ephemeral-keys")
    LiveData<ApiResponse<StripeKeyData>> getStripeKeys(@Header(TOKEN) String token, @Body StripeKeyParams params);

    @GET("accounts/{accountId}/sub-account")
    LiveData<ApiResponse<SubAccount>> getSubAccount(@Header(TOKEN) String token, @Path("accountId") String accountId, @Query("geoBoundaryId") String geoBoundaryId);

    /**
     * Reading is scoped to both user and organization, while joining below posts to the
     * organization's collection with the details in the body.
     */
    @GET("users/{userId}/organizations/{organizationId}/membership-groups")
    LiveData<ApiResponse<JsonArray>> getUserMembershipGroups(@Header(TOKEN) String token, @Path("userId") String userId, @Path("organizationId") String organizationId);

    @POST("organizations/{organizationId}/membership-groups")
    LiveData<ApiResponse<JsonObject>> joinUserMembershipGroup(@Header(TOKEN) String token, @Path("organizationId") String organizationId, @Body UserMembershipAddParams params);

    /**
     * groupId is an int, so Retrofit writes it as decimal text; for example, 42 gives
     * .../membership-groups/42.
     */
    @DELETE("users/{userId}/organizations/{organizationId}/membership-groups/{groupId}")
    LiveData<ApiResponse<JsonObject>> removeUserMembershipGroup(@Header(TOKEN) String token, @Path("userId") String userId, @Path("organizationId") String organizationId, @Path("groupId") int groupId);

    /**
     * Only the token goes with this request; there is no path, query or body parameter.
     */
    @GET("users/qr-shortcode")
    LiveData<ApiResponse<JsonObject>> getUserShortcodeForQrPayment(@Header(TOKEN) String token);

    /**
     * The Cbord and Transact links use the same account-scoped POST shape with different params
     * types, and both replies stay JsonObject.
     */
    @POST("accounts/{accountId}/cbord")
    LiveData<ApiResponse<JsonObject>> linkCbordAccount(@Header(TOKEN) String token, @Path("accountId") String accountId, @Body CbordParams params);

    @POST("accounts/{accountId}/transact")
    LiveData<ApiResponse<JsonObject>> linkTransactAccount(@Header(TOKEN) String token, @Path("accountId") String accountId, @Body TransactParams params);

    /**
     * A DELETE with no body, naming only the account.
     */
    @DELETE("accounts/{accountId}/aux-funds")
    LiveData<ApiResponse<JsonObject>> unlinkAuxFundsAccount(@Header(TOKEN) String token, @Path("accountId") String accountId);

    /**
     * The reply is typed JsonNull, so callers get no data from the body and check isSuccessful and
     * code instead.
     */
    @DELETE("payment-methods/{paymentMethodId}")
    LiveData<ApiResponse<JsonNull>> removePaymentMethod(@Header(TOKEN) String token, @Path("paymentMethodId") String paymentMethodId);

    @PUT("payment-methods/{paymentMethodId}/default")
    LiveData<ApiResponse<PaymentMethod>> setPaymentMethodDefault(@Header(TOKEN) String token, @Path("paymentMethodId") String paymentMethodId, @Body DefaultPaymentMethodParams params);

    /**
     * A PATCH with AccountReplenishParams as the body; the reply is decoded into a full Account.
     */
    @PATCH("accounts/{accountId}")
    LiveData<ApiResponse<Account>> updateAccount(@Header(TOKEN) String token, @Path("accountId") String accountId, @Body AccountReplenishParams params);

    @GET("organizations/{organizationId}/account-credit-values")
    LiveData<ApiResponse<JsonObject>> getAccountCreditValues(@Header(TOKEN) String token, @Path("organizationId") String organizationId);

    // Devices

    @POST("nfc/mobile-payment")
    LiveData<ApiResponse<JsonObject>> getNfcMobilePayment(@Header(TOKEN) String token, @Body MobilePaymentParams params, @Query("signed") boolean signed);

    /**
     * signed is a primitive boolean, so it is always sent, as signed=true or signed=false. The
     * mobile-payment call above works the same way.
     */
    @POST("nfc/user-certs")
    LiveData<ApiResponse<JsonObject>> getNfcUserCert(@Header(TOKEN) String token, @Body UserCertParams params, @Query("signed") boolean signed);

    @POST("push-notifications")
    LiveData<ApiResponse<JsonObject>> registerPushNotification(@Header(TOKEN) String token, @Body PushNotificationParams params);

    @POST("devices/force-logout")
    LiveData<ApiResponse<JsonObject>> setForceLogout(@Header(TOKEN) String token, @Body ForceLogoutParams params);

    // Facilities

    @GET("geo-boundaries/{geoBoundaryId}")
    LiveData<ApiResponse<Organization>> getGeoBoundary(@Header(TOKEN) String token, @Path("geoBoundaryId") String geoBoundaryId);

    /**
     * Shares the geo-boundaries path with the next method and is filtered here by locationNumber.
     * The reply is decoded as a single Organization, not a list.
     */
    @GET("geo-boundaries")
    LiveData<ApiResponse<Organization>> getGeoBoundaryByLocationNumber(@Header(TOKEN) String token, @Query("locationNumber") String locationNumber);

    /**
     * Differs from the previous lookup only in the query key, valueCenterId.
     */
    @GET("geo-boundaries")
    LiveData<ApiResponse<Organization>> getGeoBoundaryByValueCenterId(@Header(TOKEN) String token, @Query("valueCenterId") String valueCenterId);

    /**
     * A POST to the facility's customers collection; the reply is decoded as List<Account>.
     */
    @POST("geo-boundaries/{geoBoundaryId}/customers")
    LiveData<ApiResponse<List<Account>>> addCustomerGeoBoundary(@Header(TOKEN) String token, @Path("geoBoundaryId") String geoBoundaryId, @Body CustomerGeoBoundaryParams params);

    @HTTP(method = "DELETE", path = "geo-boundaries/{geoBoundaryId}/customers", hasBody = true)
    LiveData<ApiResponse<JsonObject>> removeCustomerGeoBoundary(@Header(TOKEN) String token, @Path("geoBoundaryId") String geoBoundaryId, @Body RemoveCustomerGeoBoundaryParams params);

    @GET("geo-boundaries/{geoBoundaryId}/rewards-programs")
    LiveData<ApiResponse<RewardsProgram>> getRewardsProgramsByGeoBoundaryId(@Header(TOKEN) String token, @Path("geoBoundaryId") String geoBoundaryId);

    @GET("rooms/{roomId}")
    LiveData<ApiResponse<Room>> getRoomByRoomId(@Header(TOKEN) String token, @Path("roomId") String roomId);

    /**
     * Both ids fill path segments; for example, roomId "12" and machineNumber "3" give GET
     * rooms/12/machines/3.
     */
    @GET("rooms/{roomId}/machines/{machineNumber}")
    LiveData<ApiResponse<Machine>> getRoomMachine(@Header(TOKEN) String token, @Path("roomId") String roomId, @Path("machineNumber") String machineNumber);

    @GET("rooms/{roomId}/machines")
    LiveData<ApiResponse<List<Machine>>> getRoomMachines(@Header(TOKEN) String token, @Path("roomId") String roomId);

    @POST("vtms/{vtmId}/sessions")
    LiveData<ApiResponse<JsonObject>> createVtmSession(@Header(TOKEN) String token, @Path("vtmId") String vtmId, @Body VtmSessionParams params);

    // Machines

    @POST("users/{userId}/machines")
    LiveData<ApiResponse<User>> assignUserMachine(@Header(TOKEN) String token, @Path("userId") String userId, @Body UserMachineParams params);

    /**
     * Typed List<User>, like the room-scoped variant below, which adds roomId as a further path
     * segment.
     */
    @GET("users/{userId}/machines")
    LiveData<ApiResponse<List<User>>> getUserMachines(@Header(TOKEN) String token, @Path("userId") String userId);

    @GET("users/{userId}/rooms/{roomId}/machines")
    LiveData<ApiResponse<List<User>>> getUserRoomMachines(@Header(TOKEN) String token, @Path("userId") String userId, @Path("roomId") String roomId);

    @GET("machines/{machineId}/cycles")
    LiveData<ApiResponse<CycleBundle>> getCycles(@Header(TOKEN) String token, @Path("machineId") String machineId);

    /**
     * Uses the same path as getCycles but as a POST with StartParams, and the reply is a
     * MachineCommand rather than a CycleBundle.
     */
    @POST("machines/{machineId}/cycles")
    LiveData<ApiResponse<MachineCommand>> setCycles(@Header(TOKEN) String token, @Path("machineId") String machineId, @Body StartParams params);

    /**
     * The price lookup is a POST with a GetPriceParams body, and it shares the MachineCommand
     * reply type with the start and vend calls.
     */
    @POST("machines/{machineId}/price")
    LiveData<ApiResponse<MachineCommand>> getPrice(@Header(TOKEN) String token, @Path("machineId") String machineId, @Body GetPriceParams params);

    /**
     * remoteVend and remoteTopoff send the same RemoteVendParams type and differ only in their
     * final path segment.
     */
    @POST("machines/{machineId}/remote-vend")
    LiveData<ApiResponse<MachineCommand>> remoteVend(@Header(TOKEN) String token, @Path("machineId") String machineId, @Body RemoteVendParams params);

    @POST("machines/{machineId}/remote-topoff")
    LiveData<ApiResponse<MachineCommand>> remoteTopoff(@Header(TOKEN) String token, @Path("machineId") String machineId, @Body RemoteVendParams params);

    /**
     * The QR hash becomes one URL-encoded path segment, and the reply is a list of ScannedMachine
     * entries.
     */
    @GET("machines/qr-codes/{qrHash}")
    LiveData<ApiResponse<List<ScannedMachine>>> findMachinesByQrCode(@Header(TOKEN) String token, @Path("qrHash") String qrHash);

    @GET("machines/{machineId}/rewards-programs")
    LiveData<ApiResponse<MachineRewards>> getRewardsProgramsByMachineId(@Header(TOKEN) String token, @Path("machineId") String machineId);

    // Mailbox

    @GET("users/{userId}/mailbox-notifications")
    LiveData<ApiResponse<List<Message>>> getMailboxNotifications(@Header(TOKEN) String token, @Path("userId") String userId, @Query("roomId") String roomId);

    /**
     * An overload of the room-filtered query above. Both flags are primitive booleans, so
     * unreadOnly and isRead are always sent, while a null roomId is dropped.
     */
    @GET("users/{userId}/mailbox-notifications")
    LiveData<ApiResponse<List<Message>>> getMailboxNotifications(@Header(TOKEN) String token, @Path("userId") String userId, @Query("roomId") String roomId,
            @Query("unreadOnly") boolean unreadOnly, @Query("isRead") boolean isRead);

    /**
     * Uses the same path but filters by geoBoundaryId instead of roomId, and isRead is always
     * sent.
     */
    @GET("users/{userId}/mailbox-notifications")
    LiveData<ApiResponse<List<Message>>> getMailboxNotificationsForGeoBoundary(@Header(TOKEN) String token, @Path("userId") String userId,
            @Query("geoBoundaryId") String geoBoundaryId, @Query("isRead") boolean isRead);

    /**
     * A PATCH with MailboxNotificationParams; the reply is the updated Message.
     */
    @PATCH("mailbox-notifications/{mailboxNotificationId}")
    LiveData<ApiResponse<Message>> setMailboxNotificationStatus(@Header(TOKEN) String token, @Path("mailboxNotificationId") String mailboxNotificationId, @Body MailboxNotificationParams params);

    // Phone numbers

    @POST("phone-numbers")
    LiveData<ApiResponse<MobilePhone>> addPhoneNumber(@Header(TOKEN) String token, @Body PhoneNumberParams params);

    /**
     * Unlike addPhoneNumber above, this path is scoped to the user and the reply is a JsonObject.
     * verifyPhoneNumber below posts the code to the same user's verify-code route.
     */
    @POST("users/{userId}/phone-numbers/verify")
    LiveData<ApiResponse<JsonObject>> addPhoneNumberAndVerify(@Header(TOKEN) String token, @Path("userId") String userId, @Body PhoneNumberWithVerifyParams params);

    @GET("users/{userId}/phone-numbers")
    LiveData<ApiResponse<List<MobilePhone>>> getUserPhoneNumbers(@Header(TOKEN) String token, @Path("userId") String userId);

    @POST("users/{userId}/phone-numbers/verify-code")
    LiveData<ApiResponse<JsonObject>> verifyPhoneNumber(@Header(TOKEN) String token, @Path("userId") String userId, @Body PhoneNumberCodeParams params);

    // Wash alerts

    @POST("subscriptions")
    LiveData<ApiResponse<WashAlertContact>> addWashAlert(@Header(TOKEN) String token, @Body SubscriptionParams params);

    /**
     * Lists the user's WashAlertContact records, while addWashAlert above creates one without a
     * userId in the path.
     */
    @GET("users/{userId}/subscriptions")
    LiveData<ApiResponse<List<WashAlertContact>>> getWashAlertList(@Header(TOKEN) String token, @Path("userId") String userId);
}
