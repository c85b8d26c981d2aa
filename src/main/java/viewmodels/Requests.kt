package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.telrotro.app.api.Resource

/**
 * The outcome of this one request: the repository's resource goes on to publish the results
 * of later requests too, which are not passed on.
 */
internal fun <T> once(request: LiveData<Resource<T>>, onResult: (Resource<T>) -> Unit = {}): LiveData<Resource<T>> =
    MediatorLiveData<Resource<T>>().apply {
        addSource(request) {
            if (it.status != Resource.Status.LOADING) {
                removeSource(request)
                onResult(it)
            }
            value = it
        }
    }
