/*
 * Wraps the server's mailbox-notification endpoints as LiveData for the UI. Each public method
 * builds an anonymous NetworkBoundResource and returns its asLiveData(). The method supplies three
 * things: the request (createCall), where to store a successful body (saveCallResult) and which
 * LiveData to read back (loadSourceLiveData). The three list queries all store into and read from
 * one shared list holder, so the most recent saved result from any of them is what each of them
 * reads back. Status updates use a separate holder.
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
import com.telrotro.app.models.Message as MailboxNotification
import com.telrotro.app.pojo.MailboxNotificationParams
import okhttp3.Headers

class MailboxNotificationRepository {
    /**
     * Shared by all three list queries, so a save from one of them replaces the list the other two
     * read back.
     */
    private val mailboxNotifications = MutableLiveData<List<MailboxNotification>>()
    /**
     * Holds the latest notification body returned by a status update. List queries never touch it.
     */
    private val mailboxNotificationStatus = MutableLiveData<MailboxNotification>()

    /**
     * Fetches the notifications for one user in one room with the stored auth token, and exposes
     * them wrapped in Resource.
     */
    fun getMailboxNotifications(context: Context, userId: String, roomId: String): LiveData<Resource<List<MailboxNotification>>> {
        return object : NetworkBoundResource<List<MailboxNotification>, List<MailboxNotification>>(context) {
            override fun createCall(): LiveData<ApiResponse<List<MailboxNotification>>>
                    = AppModule.service.getMailboxNotifications(Constants.getToken(null), userId, roomId)

            override fun saveCallResult(headers: Headers?, item: List<MailboxNotification>?) {
                // Assigning value is only allowed on the main thread under LiveData's rules. A
                // null body is stored as null.
                mailboxNotifications.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<MailboxNotification>> {
                return mailboxNotifications
            }
        }.asLiveData()
    }

    /**
     * Calls the same service method as getMailboxNotifications but adds the flags true and false.
     * The result is the fetched list itself, and no count is computed here. Callers must count it.
     */
    fun getUnreadMailboxNotificationCount(context: Context, userId: String, roomId: String): LiveData<Resource<List<MailboxNotification>>> {
        return object : NetworkBoundResource<List<MailboxNotification>, List<MailboxNotification>>(context) {
            override fun createCall(): LiveData<ApiResponse<List<MailboxNotification>>>
                    = AppModule.service.getMailboxNotifications(Constants.getToken(null), userId, roomId, true, false)

            override fun saveCallResult(headers: Headers?, item: List<MailboxNotification>?) {
                mailboxNotifications.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<MailboxNotification>> {
                return mailboxNotifications
            }
        }.asLiveData()
    }

    /**
     * Uses a separate geo-boundary endpoint keyed by geoBoundaryId rather than a room, with one
     * flag set to false. It writes into the same shared list holder as the room queries.
     */
    fun getUnreadMailboxNotificationCountForGeoBoundary(context: Context, userId: String, geoBoundaryId: String): LiveData<Resource<List<MailboxNotification>>> {
        return object : NetworkBoundResource<List<MailboxNotification>, List<MailboxNotification>>(context) {
            override fun createCall(): LiveData<ApiResponse<List<MailboxNotification>>>
                    = AppModule.service.getMailboxNotificationsForGeoBoundary(Constants.getToken(null), userId, geoBoundaryId, false)

            override fun saveCallResult(headers: Headers?, item: List<MailboxNotification>?) {
                mailboxNotifications.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<MailboxNotification>> {
                return mailboxNotifications
            }
        }.asLiveData()
    }

    /**
     * Sends a MailboxNotificationParams built from isRead for one notification id. The
     * notification the server returns becomes the value read back.
     */
    fun setMailboxNotificationStatus(context: Context, mailboxNotificationId: String,
                                     isRead: Boolean): LiveData<Resource<MailboxNotification>> {
        return object : NetworkBoundResource<MailboxNotification, MailboxNotification>(context) {
            override fun createCall(): LiveData<ApiResponse<MailboxNotification>>
                    = AppModule.service.setMailboxNotificationStatus(Constants.getToken(null), mailboxNotificationId,
                    MailboxNotificationParams(isRead))

            override fun saveCallResult(headers: Headers?, item: MailboxNotification?) {
                mailboxNotificationStatus.value = item
            }

            override fun loadSourceLiveData(): LiveData<MailboxNotification> {
                return mailboxNotificationStatus
            }
        }.asLiveData()
    }
}
