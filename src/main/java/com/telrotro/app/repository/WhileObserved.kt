package com.telrotro.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/**
 * This LiveData with [listener], which posts into it, attached to [ref] only while the result is
 * observed: an observer that stops or goes away leaves no listener behind, and one that starts
 * again is attached again and gets the current value. A value equal to the last one passed on
 * (the current value handed back on attaching again) is not passed on twice.
 */
internal fun <T> LiveData<T>.whileObserved(ref: DatabaseReference, listener: ValueEventListener): LiveData<T> {
    val posted = this
    return object : MediatorLiveData<T>() {
        init {
            addSource(posted) { if (it != value) value = it }
        }

        override fun onActive() {
            super.onActive()
            ref.addValueEventListener(listener)
        }

        override fun onInactive() {
            super.onInactive()
            ref.removeEventListener(listener)
        }
    }
}
