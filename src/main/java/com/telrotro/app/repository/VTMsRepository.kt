/*
 * Starts a VTM session through the REST API and watches a session's status in Firebase Realtime
 * Database. createSession follows the NetworkBoundResource pattern and stores its reply in the
 * single session field shared by all createSession calls on this instance. getVtmSessionStatus
 * instead builds a fresh LiveData on each call, fed by a ValueEventListener on that session's
 * status node.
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
import com.telrotro.app.pojo.VtmSessionParams
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.JsonObject
import okhttp3.Headers

class VTMsRepository {
    private val session = MutableLiveData<JsonObject>()

    fun createSession(context: Context, vtmId: String, roomId: String?): LiveData<Resource<JsonObject>> {
        return object : NetworkBoundResource<JsonObject, JsonObject>(context) {
            override fun saveCallResult(headers: Headers?, item: JsonObject?) {
                session.value = item
            }

            override fun loadSourceLiveData(): LiveData<JsonObject> {
                return session
            }

            override fun createCall(): LiveData<ApiResponse<JsonObject>> {
                // roomId may be null and is wrapped in VtmSessionParams unchanged.
                return AppModule.service.createVtmSession(Constants.getToken(null), vtmId,
                        VtmSessionParams(roomId))
            }
        }.asLiveData()
    }

    /**
     * Each call has a listener that stays registered while the result is observed and posts into
     * this call's own vtmSessionStatus.
     */
    fun getVtmSessionStatus(sessionId: String): LiveData<String> {
        val vtmSessionStatus = MutableLiveData<String>()
        // Each session id maps to its own status reference under vtmSession.
        val ref = FirebaseDatabase.getInstance("https://realtime-db.example/")
                .getReference("vtmSession/$sessionId/status")


        return vtmSessionStatus.whileObserved(ref, object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing node posts nothing, so observers keep the last status they saw, or
                // have none at all.
                if (dataSnapshot.exists()) {
                    val status = dataSnapshot.getValue(String::class.java)
                    // postValue can be called from any thread and hands the update to the main
                    // thread. If several posts arrive before that runs, observers see only the
                    // last one.
                    vtmSessionStatus.postValue(status)
                }
            }
        })
    }
}
