/*
 * Marks one mailbox message read or unread by handing its id and the flag to the injected
 * repository.
 */
package viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.telrotro.app.api.Resource
import com.telrotro.app.models.Message
import com.telrotro.app.repository.MailboxNotificationRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * One mailbox message: marks it read or unread on the server.
 */
class MessageViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    private val mailboxNotificationRepository: MailboxNotificationRepository by inject()

    /**
     * Unlike the calls wrapped in once, this returns the repository's LiveData as it is, so
     * observers see whatever it publishes.
     */
    fun setMailboxNotificationStatus(messageId: String, isRead: Boolean): LiveData<Resource<Message>> =
        mailboxNotificationRepository.setMailboxNotificationStatus(getApplication(), messageId, isRead)
}
