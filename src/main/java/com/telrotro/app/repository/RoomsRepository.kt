/*
 * Loads rooms and their machines through the API service, and watches an account's payment
 * sessions in Firebase Realtime Database. The three REST lookups share one pattern: a
 * NetworkBoundResource per call whose createCall sends the request with Constants.getToken(null),
 * whose saveCallResult writes the response into one of the internal MutableLiveData fields, and
 * whose loadSourceLiveData returns that same field. checkPaymentSession works differently,
 * building a fresh LiveData on each call and filling it from a database listener instead of the
 * API.
 */
package com.telrotro.app.repository

import android.content.Context
import androidx.collection.SimpleArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.telrotro.app.Constants
import com.telrotro.app.api.ApiResponse
import com.telrotro.app.api.AppModule
import com.telrotro.app.api.NetworkBoundResource
import com.telrotro.app.api.Resource
import com.telrotro.app.models.Machine
import com.telrotro.app.models.Room
import com.telrotro.app.models.firebase.PaymentSession
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import okhttp3.Headers
import timber.log.Timber

class RoomsRepository {
    /**
     * These are internal, not private, so other code in the module can read or set the holders
     * directly; each is shared by every call of its method on this instance, so the latest saved
     * response replaces the earlier one for all observers.
     */
    internal val roomLiveData = MutableLiveData<Room>()
    internal val roomMachineLiveData = MutableLiveData<Machine>()
    internal val roomMachinesLiveData = MutableLiveData<List<Machine>>()

    fun checkPaymentSession(accountId: String): LiveData<SimpleArrayMap<String, PaymentSession>> {
        val paymentSessionsLiveData = MutableLiveData<SimpleArrayMap<String,PaymentSession>>()
        // Each call has its own listener, which posts into this call's LiveData
        val paymentSessionListener = object: ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                Timber.d("paymentSession %s", dataSnapshot.toString())
                // Capacity comes from childrenCount, a Long narrowed to Int. The map can end up
                // smaller because children that fail to map are skipped: three children with one
                // unreadable give two entries.
                val paymentSessions = SimpleArrayMap<String,PaymentSession>(dataSnapshot.childrenCount.toInt())
                for (child in dataSnapshot.children) {
                    val paymentSession = child.getValue(PaymentSession::class.java)
                    if (paymentSession != null) {
                        // Keyed by each child's key under paymentSession/accountId, so every key
                        // appears at most once and the map mirrors that node's children.
                        paymentSessions.put(child.key, paymentSession)
                    }
                }
                // postValue, unlike setValue, may be called from any thread; a node with no
                // children still posts an empty map.
                paymentSessionsLiveData.postValue(paymentSessions)
            }

        }
        // The listener is attached to paymentSession/accountId while the result is observed and
        // posts the whole map on each change.
        return paymentSessionsLiveData.whileObserved(FirebaseDatabase.getInstance("https://app-insights-prd.example/")
            .getReference("paymentSession/$accountId"), paymentSessionListener)
    }

    fun getRoomByRoomId(context: Context, roomId: String): LiveData<Resource<Room>> {
        return object : NetworkBoundResource<Room, Room>(context) {
            override fun createCall(): LiveData<ApiResponse<Room>> {
                return AppModule.service.getRoomByRoomId(Constants.getToken(null), roomId)
            }

            override fun loadSourceLiveData(): LiveData<Room> {
                return roomLiveData
            }

            override fun saveCallResult(headers: Headers?, item: Room?) {
                // setValue requires the main thread, so saveCallResult must be invoked there; a
                // null item is stored as null.
                roomLiveData.setValue(item)
            }
        }.asLiveData()
    }

    fun getRoomMachine(context: Context, roomId: String, machineNumber: String): LiveData<Resource<Machine>> {
        return object : NetworkBoundResource<Machine, Machine>(context) {
            override fun createCall(): LiveData<ApiResponse<Machine>> {
                return AppModule.service.getRoomMachine(Constants.getToken(null), roomId, machineNumber)
            }

            override fun loadSourceLiveData(): LiveData<Machine> {
                return roomMachineLiveData
            }

            override fun saveCallResult(headers: Headers?, item: Machine?) {
                // Any machine fetched for any room lands in this one holder, replacing the last
                // machine fetched through this instance.
                roomMachineLiveData.setValue(item)
            }
        }.asLiveData()
    }

    fun getRoomMachines(context: Context, roomId: String): LiveData<Resource<List<Machine>>> {
        return object : NetworkBoundResource<List<Machine>, List<Machine>>(context) {
            override fun createCall(): LiveData<ApiResponse<List<Machine>>> {
                return AppModule.service.getRoomMachines(Constants.getToken(null), roomId)
            }

            override fun loadSourceLiveData(): LiveData<List<Machine>> {
                return roomMachinesLiveData
            }

            override fun saveCallResult(headers: Headers?, item: List<Machine>?) {
                // A null or empty list from the call replaces whatever machine list was stored
                // before.
                roomMachinesLiveData.setValue(item)
            }
        }.asLiveData()
    }
}
