package com.telrotro.app.api;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import okhttp3.Headers;

/**
 * Runs one API call and publishes it as a Resource: LOADING, then SUCCESS with the value that
 * saveCallResult stored in loadSourceLiveData (and any later value stored there), or ERROR with
 * the call's error message. Used on the main thread.
 */
public abstract class NetworkBoundResource<ResultType, RequestType> {

    protected final Context context;
    private final MediatorLiveData<Resource<ResultType>> result = new MediatorLiveData<>();
    private boolean started;

    public NetworkBoundResource(Context context) {
        this.context = context;
    }

    protected abstract LiveData<ApiResponse<RequestType>> createCall();

    protected abstract LiveData<ResultType> loadSourceLiveData();

    protected abstract void saveCallResult(Headers headers, RequestType item);

    public LiveData<Resource<ResultType>> asLiveData() {
        if (!started) {
            started = true;
            result.setValue(Resource.loading(null));
            LiveData<ApiResponse<RequestType>> call = createCall();
            result.addSource(call, response -> {
                result.removeSource(call);
                if (response.isSuccessful()) {
                    saveCallResult(response.headers, response.body);
                    result.addSource(loadSourceLiveData(), data -> result.setValue(Resource.success(data)));
                } else {
                    result.setValue(Resource.error(response.errorMessage, null));
                }
            });
        }
        return result;
    }
}
