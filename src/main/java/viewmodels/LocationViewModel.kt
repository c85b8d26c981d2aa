package viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import com.telrotro.app.api.Resource
import com.telrotro.app.models.Organization
import com.telrotro.app.models.User
import com.telrotro.app.repository.GeoBoundariesRepository
import com.telrotro.app.repository.UsersRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The facilities list: the signed-in user with the saved facilities, one facility's organization,
 * and the removal of a saved facility.
 */
class LocationViewModel(application: Application) : AndroidViewModel(application), KoinComponent {
    private val usersRepository: UsersRepository by inject()
    private val geoBoundariesRepository: GeoBoundariesRepository by inject()

    /** How many facilities the list shows. */
    var locationCount = 0

    fun getUserSession(userId: String): LiveData<Resource<User>> = usersRepository.getUser(getApplication(), userId)

    fun getGeoBoundary(geoBoundaryId: String): LiveData<Resource<Organization>> =
        once(geoBoundariesRepository.getGeoBoundary(getApplication(), geoBoundaryId))

    fun removeLocation(geoBoundaryId: String, userId: String): LiveData<Resource<JsonObject>> =
        geoBoundariesRepository.removeCustomerGeoBoundary(getApplication(), geoBoundaryId, userId, userId)
}
