/*
 * Exposes machine operations as LiveData and callbacks. Each endpoint goes through a
 * NetworkBoundResource whose three overrides work as a set: createCall builds the service request
 * with a token from Constants, saveCallResult stores the body in a private MutableLiveData, and
 * loadSourceLiveData returns that same field. Command status is read from Firebase by attaching a
 * ValueEventListener to commands/<guid>/status for as long as the returned LiveData is observed.
 * Live machine status and remaining vend are delivered through callbacks that the repository
 * registers with the StatusObserverManager singleton under a tag string.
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
import com.telrotro.app.managers.StatusObserverManager
import com.telrotro.app.models.MachineCommand
import com.telrotro.app.models.MachineCyclesResponse
import com.telrotro.app.models.User
import com.telrotro.app.models.firebase.MachineCurrentStatus
import com.telrotro.app.pojo.GetPriceParams
import com.telrotro.app.pojo.RemoteVendParams
import com.telrotro.app.pojo.SetCycleParams
import com.telrotro.app.pojo.UserMachineParams
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import okhttp3.Headers
import timber.log.Timber

/**
 * Wraps the machine endpoints in NetworkBoundResource and reads command and machine status from
 * Firebase and StatusObserverManager. Each kind of endpoint result is cached in one field that all
 * calls of that kind share.
 */
class MachinesRepositoryWS() {

    /**
     * getUserMachines writes here and getUserRoomMachines into userRoomMachines, so neither
     * response replaces the other's list.
     */
    private val userMachines = MutableLiveData<List<User>>()
    private val userRoomMachines = MutableLiveData<List<User>>()
    /**
     * Holds the user from the latest assignUserMachine response, so assigning another machine
     * replaces it.
     */
    private val assignedUser = MutableLiveData<User>()
    private val price = MutableLiveData<MachineCommand>()
    /**
     * remoteVend and remoteTopoff return the same type but cache into separate fields, so a
     * top-off result never shows up as a vend result.
     */
    private val remoteVend = MutableLiveData<MachineCommand>()
    private val remoteTopoff = MutableLiveData<MachineCommand>()
    private val machineCycles = MutableLiveData<MachineCyclesResponse>()
    private val setCycles = MutableLiveData<MachineCommand>()



    /**
     * The source data handed back is whatever the most recent getUserMachines response stored,
     * because saveCallResult and loadSourceLiveData use the same field.
     */
    fun getUserMachines(context: Context, userId: String): LiveData<Resource<List<User>>> {
        return object : NetworkBoundResource<List<User>, List<User>>(context) {
            override fun createCall(): LiveData<ApiResponse<List<User>>> {
                return AppModule.service.getUserMachines(Constants.getToken(null), userId)
            }

            override fun saveCallResult(headers: Headers?, item: List<User>?) {
                // Assigning value is synchronous and, per LiveData, allowed only on the main
                // thread; a null item clears the cached list rather than keeping the old one.
                userMachines.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<User>> {
                return userMachines
            }
        }.asLiveData()
    }

    fun assignUserMachine(context: Context, userId: String, machineId: String): LiveData<Resource<User>> {
        return object : NetworkBoundResource<User, User>(context) {
            override fun createCall(): LiveData<ApiResponse<User>> {
                // userId is passed twice, once as the path argument and again inside the
                // UserMachineParams body together with machineId.
                return AppModule.service.assignUserMachine(Constants.getToken(null), userId, UserMachineParams(userId, machineId))
            }

            override fun saveCallResult(headers: Headers?, item: User?) {
                assignedUser.value = item
            }

            override fun loadSourceLiveData(): LiveData<User> {
                return assignedUser
            }
        }.asLiveData()
    }

    fun getUserRoomMachines(context: Context, userId: String, roomId: String): LiveData<Resource<List<User>>> {
        return object : NetworkBoundResource<List<User>, List<User>>(context) {
            override fun createCall(): LiveData<ApiResponse<List<User>>> {
                return AppModule.service.getUserRoomMachines(Constants.getToken(null), userId, roomId)
            }

            override fun saveCallResult(headers: Headers?, item: List<User>?) {
                userRoomMachines.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<User>> {
                return userRoomMachines
            }
        }.asLiveData()
    }

    fun getPrice(context: Context, machineId: String, createdById: String): LiveData<Resource<MachineCommand>> {
        return object : NetworkBoundResource<MachineCommand, MachineCommand>(context) {
            override fun createCall(): LiveData<ApiResponse<MachineCommand>> {
                // The body pairs createdById with the fixed command type GET_PRICE, and the reply
                // is a MachineCommand, not a bare amount.
                return AppModule.service.getPrice(Constants.getToken(null), machineId, GetPriceParams(createdById, "GET_PRICE"))
            }

            override fun saveCallResult(headers: Headers?, item: MachineCommand?) {
                price.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCommand> {
                return price
            }
        }.asLiveData()
    }

    fun remoteVend(context: Context, machineId: String, vendAmount: Int, userAccountId: String, useRewardsCredit: Boolean): LiveData<Resource<MachineCommand>> {
        return object : NetworkBoundResource<MachineCommand, MachineCommand>(context) {
            override fun createCall(): LiveData<ApiResponse<MachineCommand>> {
                // vendAmount, userAccountId and useRewardsCredit go into RemoteVendParams with its
                // third field left null. remoteTopoff builds an identical body and differs only in
                // endpoint and cache field.
                return AppModule.service.remoteVend(Constants.getToken(null), machineId, RemoteVendParams(vendAmount, userAccountId, null, useRewardsCredit))
            }

            override fun saveCallResult(headers: Headers?, item: MachineCommand?) {
                remoteVend.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCommand> {
                return remoteVend
            }
        }.asLiveData()
    }

    fun remoteTopoff(context: Context, machineId: String, vendAmount: Int, userAccountId: String, useRewardsCredit: Boolean): LiveData<Resource<MachineCommand>> {
        return object : NetworkBoundResource<MachineCommand, MachineCommand>(context) {
            override fun createCall(): LiveData<ApiResponse<MachineCommand>> {
                return AppModule.service.remoteTopoff(Constants.getToken(null), machineId, RemoteVendParams(vendAmount, userAccountId, null, useRewardsCredit))
            }

            override fun saveCallResult(headers: Headers?, item: MachineCommand?) {
                remoteTopoff.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCommand> {
                return remoteTopoff
            }
        }.asLiveData()
    }

    fun getMachineCycles(context: Context, machineId: String): LiveData<Resource<MachineCyclesResponse>> {
        return object : NetworkBoundResource<MachineCyclesResponse, MachineCyclesResponse>(context) {
            override fun createCall(): LiveData<ApiResponse<MachineCyclesResponse>> {
                // Cycles are fetched per machineId but cached in one field, so loading a second
                // machine replaces the first machine's cycles.
                return AppModule.service.getCycles(Constants.getToken(null), machineId)
            }

            override fun saveCallResult(headers: Headers?, item: MachineCyclesResponse?) {
                machineCycles.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCyclesResponse> {
                return machineCycles
            }
        }.asLiveData()
    }

    fun setMachineCycles(context: Context, machineId: String, params: SetCycleParams): LiveData<Resource<MachineCommand>> {
        return object : NetworkBoundResource<MachineCommand, MachineCommand>(context) {
            override fun createCall(): LiveData<ApiResponse<MachineCommand>> {
                // params is forwarded unchanged, and the reply is a MachineCommand. machineCycles
                // is not refreshed here, so callers must call getMachineCycles again to see the
                // new values.
                return AppModule.service.setCycles(Constants.getToken(null), machineId, params)
            }

            override fun saveCallResult(headers: Headers?, item: MachineCommand?) {
                setCycles.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCommand> {
                return setCycles
            }
        }.asLiveData()
    }

    /**
     * getCommandStatus and getMachineOptionsStatus both read the same commands/<guid>/status node.
     * Each call passes a fresh MutableLiveData, so no two callers share a listener or a value.
     */
    fun getCommandStatus(guid: String): LiveData<String> {
        return sharedGetStatus(guid, MutableLiveData())
    }

    fun getMachineOptionsStatus(guid: String): LiveData<String> {
        return sharedGetStatus(guid, MutableLiveData())
    }

    fun getMachineCurrentStatus(machineId: String, roomId: String, callback: (machineStatus: MachineCurrentStatus) -> Unit) {
        Timber.d("WebSocket machineCurrentStatuses/%s", machineId)
        // Registers under WEBSOCKET_TAG, and the lambda forwards each whole MachineCurrentStatus
        // to callback unchanged.
        StatusObserverManager.getInstance().listenMachineStatus(machineId, roomId, WEBSOCKET_TAG) { machineStatus ->
            callback(machineStatus)
        }
    }

    fun getMachineRemainingVend(machineId: String, roomId: String, callback: (remainingVend: Long) -> Unit) {
        Timber.d("WebSocket machineCurrentStatuses/${machineId}/remainingVend")
        // Uses its own tag string rather than WEBSOCKET_TAG, and passes on only the remainingVend
        // field of each status update.
        StatusObserverManager.getInstance().listenMachineStatus(machineId, roomId, "MachinesRepository_RemainingVend") { machineStatus ->
            callback(machineStatus.remainingVend)
        }
    }

    /**
     * Each call is given a new LiveData; its listener stays attached while the result is observed.
     */
    fun sharedGetStatus(guid: String, liveStatus: MutableLiveData<String>): LiveData<String> {
        Timber.d("Firebase commands/$guid/status")
        val database = FirebaseDatabase.getInstance("https://status-db.example/")
        // guid is inserted into the path as given, so it must be a valid Firebase key. A '/'
        // inside it would point to a deeper node instead.
        val statusRef = database.getReference("commands/$guid/status")
        return liveStatus.whileObserved(statusRef, object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                // Cancellation, such as a permission denial, is reported as the literal status
                // string FAILED, so observers must compare against that text.
                liveStatus.postValue("FAILED")
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // When the node is absent nothing is posted, so the LiveData keeps its previous
                // value.
                if (dataSnapshot.exists()) {
                    Timber.d("Firebase getCommandStatus %s", dataSnapshot.toString())
                    val value = dataSnapshot.getValue(String::class.java)
                    // postValue is applied later on the main thread. If several snapshots arrive
                    // before that happens, observers see only the latest one.
                    liveStatus.postValue(value)
                }
            }
        })
    }

    companion object {
        /**
         * Tag that getMachineCurrentStatus passes to StatusObserverManager.
         */
        const val WEBSOCKET_TAG = "MachinesRepositoryWS"
    }
}
