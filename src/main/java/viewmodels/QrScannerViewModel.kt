/*
 * Forwards the scanner screen's two buttons to an optional QrScannerActions handler and pushes
 * instruction text to the binding through a callback on each assignment. It also looks up machines
 * for a QR hash with a one-off NetworkBoundResource, whose local source is an in-memory LiveData
 * filled from the API result.
 */
package viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.telrotro.app.Constants
import com.telrotro.app.api.ApiResponse
import com.telrotro.app.api.AppModule
import com.telrotro.app.api.NetworkBoundResource
import com.telrotro.app.api.Resource
import com.telrotro.app.models.ScannedMachine
import handlers.QrScannerActions
import okhttp3.Headers

/**
 * The QR scanner screen: the instructions it shows, its button handler, and the lookup of
 * machines by the hash of a QR code.
 */
class QrScannerViewModel(application: Application) : AndroidViewModel(application) {
    var handler: QrScannerActions? = null

    /** Called with the instructions whenever they change (the binding shows them). */
    var onInstructionsChanged: ((String?) -> Unit)? = null

    var instructions: String? = null
        set(value) {
            // The callback runs on every assignment, even when the text is unchanged, and never
            // sees values set before it was attached.
            field = value
            onInstructionsChanged?.invoke(value)
        }

    fun onRequestPermissionClicked() {
        handler?.requestCameraPermission()
    }

    fun onManualEntryClicked() {
        handler?.showManualEntry()
    }

    fun findMachinesByQrCode(qrHash: String): LiveData<Resource<List<ScannedMachine>>> =
        object : NetworkBoundResource<List<ScannedMachine>, List<ScannedMachine>>(getApplication()) {
            // An in-memory source for this request only: each call to findMachinesByQrCode gets a
            // fresh, empty one.
            private val scannedMachines = MutableLiveData<List<ScannedMachine>>()

            override fun createCall(): LiveData<ApiResponse<List<ScannedMachine>>> =
                AppModule.service.findMachinesByQrCode(Constants.getToken(null), qrHash)

            override fun loadSourceLiveData(): LiveData<List<ScannedMachine>> = scannedMachines

            override fun saveCallResult(headers: Headers?, item: List<ScannedMachine>?) {
                // The API result reaches the caller only through this assignment to the source.
                scannedMachines.value = item
            }
        }.asLiveData()
}
