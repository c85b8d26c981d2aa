/*
 * Gives screens access to machine data through two paths: REST requests sent through
 * AppModule.service and wrapped in NetworkBoundResource, and reads from a Firebase Realtime
 * Database. Each REST method builds an anonymous NetworkBoundResource whose saveCallResult writes
 * the response into one of this repository's MutableLiveData fields and whose loadSourceLiveData
 * returns that same field, so what is saved is what gets loaded. Every request passes the token
 * from Constants.getToken(null). Machine status and command status are live Firebase listeners
 * tied to observation through whileObserved, while the remaining-vend value is read once.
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
import com.telrotro.app.models.MachineCommand
import com.telrotro.app.models.CycleBundle as MachineCyclesResponse
import com.telrotro.app.models.SelectedCycle
import com.telrotro.app.models.SelectedModifier
import com.telrotro.app.models.User
import com.telrotro.app.models.firebase.MachineCurrentStatus
import com.telrotro.app.pojo.GetPriceParams
import com.telrotro.app.pojo.RemoteVendParams
import com.telrotro.app.pojo.StartParams as SetCycleParams
import com.telrotro.app.pojo.UserMachineParams
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import okhttp3.Headers
import timber.log.Timber

/**
 * The cached fields belong to an instance, so results are shared only between callers that hold
 * the same MachinesRepository object.
 */
class MachinesRepository {

    /**
     * getUserMachines writes here and getUserRoomMachines into userRoomMachines, so neither list
     * replaces the other.
     */
    internal val userMachines = MutableLiveData<List<User>>()
    internal val userRoomMachines = MutableLiveData<List<User>>()
    /**
     * Each of these fields is both the save target and the load source of one request method, and
     * it outlives the call. A second call of that method replaces the value that observers of the
     * first call also see.
     */
    internal val assignedUser = MutableLiveData<User>()
    internal val price = MutableLiveData<MachineCommand>()
    internal val remoteVendResult = MutableLiveData<MachineCommand>()
    internal val remoteTopoffResult = MutableLiveData<MachineCommand>()
    internal val machineCycles = MutableLiveData<MachineCyclesResponse>()
    internal val setCyclesResult = MutableLiveData<MachineCommand>()
    /**
     * Kept private but handed out by getMachineRemainingVend as read-only LiveData, so every
     * caller of that method observes this one object.
     */
    private val remainingVend = MutableLiveData<Long>()


    /**
     * Sends UserMachineParams built from userId and machineId, and keeps the returned User in
     * assignedUser.
     */
    fun assignUserMachine(context: Context,
                          userId: String,
                          machineId: String): LiveData<Resource<User>> {
        return object : NetworkBoundResource<User, User>(context) {
            /**
             * Assigns through value rather than postValue, which LiveData allows only on the main
             * thread. A null item clears the field.
             */
            override fun saveCallResult(headers: Headers?, item: User?) {
                assignedUser.value = item
            }

            override fun loadSourceLiveData(): LiveData<User> {
                return assignedUser
            }

            override  fun createCall(): LiveData<ApiResponse<User>> {
                // userId goes both into the call arguments and into the body params.
                return AppModule.service.assignUserMachine(Constants.getToken(null), userId, UserMachineParams(userId, machineId))
            }
        }.asLiveData()
    }

    fun getCommandStatus(guid: String): LiveData<String> {
        return sharedGetStatus(guid, MutableLiveData())
    }

    fun getMachineCurrentStatus(machineId: String): LiveData<MachineCurrentStatus> {
        Timber.d("Firebase machineCurrentStatuses/%s", machineId)

        val machineCurrentStatus = MutableLiveData<MachineCurrentStatus>()
        val database = FirebaseDatabase.getInstance("https://machines-db.example/")
        // Each call has its own listener, which posts into this call's machineCurrentStatus and
        // stays registered while that is observed.
        val myRef = database.getReference("machineCurrentStatuses/$machineId")
        // Read from the database
        return machineCurrentStatus.whileObserved(myRef, object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A node that does not exist posts nothing, so observers keep the last status, or
                // none if nothing was posted yet.
                if (dataSnapshot.exists()) {
                    Timber.d("Firebase getMachineCurrentStatus %s", dataSnapshot.toString())
                    // Mapping the whole snapshot gives the base object. The blocks below then
                    // overwrite selectedCycle and selectedModifier from their own children, and
                    // they set nothing if this mapping returned null.
                    val status = dataSnapshot.getValue(MachineCurrentStatus::class.java)

                    // Parse selectedCycle
                    if (dataSnapshot.hasChild("selectedCycle")) {
                        val selectedCycle: SelectedCycle? = dataSnapshot.child("selectedCycle").getValue(
                            SelectedCycle::class.java)
                        status?.selectedCycle = selectedCycle
                    }

                    // Parse selectedModifier
                    if (dataSnapshot.hasChild("selectedModifier")) {
                        val selectedModifierSnapshot = dataSnapshot.child("selectedModifier")
                        val selectedModifier: SelectedModifier? = dataSnapshot.child("selectedModifier").getValue(
                            SelectedModifier::class.java)
                        // mods and extras are read as raw lists and assigned after the mapping,
                        // replacing what the mapper set. When a child is absent, the mapped value
                        // stays.
                        if (selectedModifierSnapshot.hasChild("mods")) {
                            val mods: java.util.ArrayList<String> = selectedModifierSnapshot.child("mods").getValue() as java.util.ArrayList<String>
                            selectedModifier?.mods = mods
                        }
                        if (selectedModifierSnapshot.hasChild("extras")) {
                            val extras: java.util.ArrayList<String> = selectedModifierSnapshot.child("extras").getValue() as java.util.ArrayList<String>
                            selectedModifier?.extras = extras
                        }
                        status?.selectedModifier = selectedModifier
                    }

                    machineCurrentStatus.postValue(status)
                }
            }

            // Errors post nothing here, unlike sharedGetStatus, which posts "FAILED", so observers
            // of a failed listen keep their old value.
            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
            }
        })
    }

    /**
     * All machines share the one machineCycles field, so when two machines are requested one after
     * the other, the later response replaces the earlier one for both observers.
     */
    fun getMachineCycles(context: Context, machineId: String): LiveData<Resource<MachineCyclesResponse>> {

        return object : NetworkBoundResource<MachineCyclesResponse, MachineCyclesResponse>(context) {
            override fun saveCallResult(headers: Headers?, item: MachineCyclesResponse?) {
                machineCycles.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCyclesResponse> {
                return machineCycles
            }

            override  fun createCall(): LiveData<ApiResponse<MachineCyclesResponse>> {
                return AppModule.service.getCycles(Constants.getToken(null), machineId)
            }
        }.asLiveData()
    }

    /**
     * Identical to getCommandStatus. Each caller gets its own LiveData, so watching two guids at
     * once does not mix their statuses.
     */
    fun getMachineOptionsStatus(guid: String): LiveData<String> {
        return sharedGetStatus(guid, MutableLiveData())
    }

    /**
     * Resets the shared remainingVend to 0 with setValue, so this must run on the main thread. It
     * then reads the node once and does not stay attached to later changes.
     */
    fun getMachineRemainingVend(machineId: String): LiveData<Long> {
        remainingVend.value = 0L
        Timber.d("Firebase machineCurrentStatuses/$machineId/remainingVend")

        val database = FirebaseDatabase.getInstance("https://machines-db.example/")
        val myRef = database.getReference("machineCurrentStatuses/$machineId/remainingVend")
        myRef.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    Timber.d("Firebase getMachineRemainingVend %s", dataSnapshot.toString())
                    // A value is posted only while the field still holds 0L. Example: calls A and
                    // B each reset to 0, A's callback posts 12 and that lands, then B's callback
                    // sees 12 and skips. For a single call, a node holding 12 posts 12.
                    if (remainingVend.value == 0L) {
                        // The snapshot value is cast to Long, so the stored value has to come back
                        // from Firebase as an integer number.
                        remainingVend.postValue(dataSnapshot.getValue() as Long?)
                    }
                }
            }
            // On cancellation nothing is posted, so the field keeps the 0 set at the start of the
            // call.
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        return remainingVend
    }

    /**
     * Sends createdById with the fixed command "GET_PRICE" to the machine's price endpoint, and
     * keeps the returned MachineCommand in price.
     */
    fun getPrice(context: Context,
                 machineId: String,
                 createdById: String): LiveData<Resource<MachineCommand>> {
        return object : NetworkBoundResource<MachineCommand, MachineCommand>(context) {
            override fun saveCallResult(headers: Headers?, item: MachineCommand?) {
                price.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCommand> {
                return price
            }

            override  fun createCall(): LiveData<ApiResponse<MachineCommand>> {
                return AppModule.service.getPrice(Constants.getToken(null), machineId, GetPriceParams(createdById, "GET_PRICE"))
            }
        }.asLiveData()
    }

    fun getUserMachines(context: Context, userId: String): LiveData<Resource<List<User>>> {
        return object : NetworkBoundResource<List<User>, List<User>>(context) {
            override fun saveCallResult(headers: Headers?, item: List<User>?) {
                userMachines.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<User>> {
                return userMachines
            }

            override  fun createCall(): LiveData<ApiResponse<List<User>>> {
                return AppModule.service.getUserMachines(Constants.getToken(null), userId)
            }
        }.asLiveData()
    }

    fun getUserRoomMachines(context: Context, userId: String, roomId: String): LiveData<Resource<List<User>>> {

        return object : NetworkBoundResource<List<User>, List<User>>(context) {
            override fun saveCallResult(headers: Headers?, item: List<User>?) {
                userRoomMachines.value = item
            }

            override fun loadSourceLiveData(): LiveData<List<User>> {
                return userRoomMachines
            }

            override  fun createCall(): LiveData<ApiResponse<List<User>>> {
                return AppModule.service.getUserRoomMachines(Constants.getToken(null), userId, roomId)
            }
        }.asLiveData()
    }

    /**
     * Builds the same RemoteVendParams as remoteVend from the same arguments. Only the endpoint
     * and the result field differ, so a top-off result never reaches remoteVend observers.
     */
    fun remoteTopoff(context: Context,
                     machineId: String,
                     vendAmount: Int,
                     userAccountId: String,
                     useRewardsCredit: Boolean): LiveData<Resource<MachineCommand>> {
        return object : NetworkBoundResource<MachineCommand, MachineCommand>(context) {
            override fun saveCallResult(headers: Headers?, item: MachineCommand?) {
                remoteTopoffResult.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCommand> {
                return remoteTopoffResult
            }

            override  fun createCall(): LiveData<ApiResponse<MachineCommand>> {
                return AppModule.service.remoteTopoff(Constants.getToken(null), machineId,
                    RemoteVendParams(vendAmount, userAccountId, useRewardsCredit = useRewardsCredit)
                )
            }
        }.asLiveData()
    }

    /**
     * Result goes to remoteVendResult, separate from remoteTopoffResult, though both hold a
     * MachineCommand.
     */
    fun remoteVend(context: Context,
                   machineId: String,
                   vendAmount: Int,
                   userAccountId: String,
                   useRewardsCredit: Boolean): LiveData<Resource<MachineCommand>> {
        return object : NetworkBoundResource<MachineCommand, MachineCommand>(context) {
            override fun saveCallResult(headers: Headers?, item: MachineCommand?) {
                remoteVendResult.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCommand> {
                return remoteVendResult
            }

            override  fun createCall(): LiveData<ApiResponse<MachineCommand>> {
                return AppModule.service.remoteVend(Constants.getToken(null), machineId,
                    RemoteVendParams(vendAmount, userAccountId, useRewardsCredit = useRewardsCredit)
                    )
            }
        }.asLiveData()
    }

    /**
     * The caller's params are passed to setCycles unchanged, and the returned command is kept in
     * setCyclesResult.
     */
    fun setMachineCycles(context: Context, machineId: String, params: SetCycleParams): LiveData<Resource<MachineCommand>> {
        return object : NetworkBoundResource<MachineCommand, MachineCommand>(context) {
            override fun saveCallResult(headers: Headers?, item: MachineCommand?) {
                setCyclesResult.value = item
            }

            override fun loadSourceLiveData(): LiveData<MachineCommand> {
                return setCyclesResult
            }

            override  fun createCall(): LiveData<ApiResponse<MachineCommand>> {
                return AppModule.service.setCycles(Constants.getToken(null), machineId, params)
            }
        }.asLiveData()
    }

    /**
     * Shared by getCommandStatus and getMachineOptionsStatus, each call passing a new LiveData.
     * It watches commands/<guid>/status and keeps posting every change while the result is
     * observed.
     */
    fun sharedGetStatus(guid: String, liveStatus: MutableLiveData<String>): LiveData<String> {
        Timber.d("Firebase commands/$guid/status")

        val database = FirebaseDatabase.getInstance("https://machines-db.example/")
        val myRef = database.getReference("commands/$guid/status")
        return liveStatus.whileObserved(myRef, object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing status node posts nothing, so the LiveData keeps whatever status it
                // last carried.
                if (dataSnapshot.exists()) {
                    Timber.d("Firebase getCommandStatus %s", dataSnapshot.toString())
                    val status = dataSnapshot.getValue<String>(String::class.java)
                    liveStatus.postValue(status)
                }
            }
            override fun onCancelled(error: DatabaseError) {
                // A cancelled listen posts the literal "FAILED", so observers receive it as if it
                // were a status value from the database.
                liveStatus.postValue("FAILED")
            }
        })
    }

}
