package viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import com.telrotro.app.Constants
import com.telrotro.app.api.Resource
import com.telrotro.app.models.MobilePhone
import com.telrotro.app.repository.PhoneNumbersRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Adding a phone number to the signed-in user, directly or by an SMS code. The calls carry the
 * session token of the caller's choice; the repositories send the stored one.
 */
class PhoneNumberViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    private val phoneNumbersRepository: PhoneNumbersRepository by inject()

    /** The text of the input field: the phone number, then the SMS code. */
    var input: String = ""

    /** Whether the number is verified by an SMS code. */
    @JvmField
    var verify = false

    /** Whether the screen that asked for the number shows a promotion afterwards. */
    @JvmField
    var showPromo = false

    private fun userId() = Constants.getUserId(getApplication()) ?: ""

    fun addPhoneNumber(token: String?, phoneNumber: String): LiveData<Resource<MobilePhone>> =
        phoneNumbersRepository.addPhoneNumber(getApplication(), userId(), phoneNumber)

    fun verifyPhoneNumber(token: String?, phoneNumber: String, countryCode: String): LiveData<Resource<JsonObject>> =
        phoneNumbersRepository.addPhoneNumberAndVerify(getApplication(), userId(), phoneNumber, countryCode)

    fun verifySmsCode(token: String?, smsCode: String): LiveData<Resource<JsonObject>> =
        phoneNumbersRepository.verifyPhoneNumber(getApplication(), userId(), smsCode)
}
