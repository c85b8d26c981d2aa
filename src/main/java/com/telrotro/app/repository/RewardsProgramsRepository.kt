/*
 * Fetches rewards programs from the API service, either by geo boundary or by machine, and exposes
 * each result as LiveData of Resource. Each method builds a one-off NetworkBoundResource:
 * createCall sends the request with Constants.getToken(null), saveCallResult stores the response
 * in a repository-level MutableLiveData, and loadSourceLiveData returns that same holder, so what
 * is saved is what is read back.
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
import com.telrotro.app.models.MachineRewards
import com.telrotro.app.models.RewardsProgram
import okhttp3.Headers

class RewardsProgramsRepository {
    /**
     * One holder per lookup kind, shared by every call on this instance, so a later geo boundary
     * lookup replaces the value that earlier callers also observe.
     */
    private val rewardsProgramByGeoBoundary = MutableLiveData<RewardsProgram>()
    private val machineRewardsByMachine = MutableLiveData<MachineRewards>()

    fun getRewardsProgramsByGeoBoundaryId(context: Context, geoBoundaryId: String): LiveData<Resource<RewardsProgram>> {
        return object : NetworkBoundResource<RewardsProgram, RewardsProgram>(context) {
            override fun createCall(): LiveData<ApiResponse<RewardsProgram>> {
                return AppModule.service.getRewardsProgramsByGeoBoundaryId(Constants.getToken(null), geoBoundaryId)
            }

            override fun loadSourceLiveData(): LiveData<RewardsProgram> {
                return rewardsProgramByGeoBoundary
            }

            /**
             * setValue has to run on the main thread; a null item is stored as null rather than
             * skipped.
             */
            override fun saveCallResult(headers: Headers?, item: RewardsProgram?) {
                rewardsProgramByGeoBoundary.setValue(item)
            }
        }.asLiveData()
    }

    fun getRewardsProgramsByMachineId(context: Context, machineId: String): LiveData<Resource<MachineRewards>> {
        return object : NetworkBoundResource<MachineRewards, MachineRewards>(context) {
            override fun createCall(): LiveData<ApiResponse<MachineRewards>> {
                return AppModule.service.getRewardsProgramsByMachineId(Constants.getToken(null), machineId)
            }

            override fun loadSourceLiveData(): LiveData<MachineRewards> {
                return machineRewardsByMachine
            }

            override fun saveCallResult(headers: Headers?, item: MachineRewards?) {
                // Same rule as the geo boundary lookup: main thread only, and the newest response
                // for any machine replaces the previous one.
                machineRewardsByMachine.setValue(item)
            }
        }.asLiveData()
    }
}
