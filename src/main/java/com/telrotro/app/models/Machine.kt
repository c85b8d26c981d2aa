/*
 * Holds one washer or dryer; the my-machine flag sits outside the constructor, so it starts false
 * and is set after creation.
 */
package com.telrotro.app.models

import java.io.Serializable

/**
 * A washer or dryer in a room.
 */
class Machine(
    var id: String = "",
    var machineName: String = "",
    var machineNumber: String = "",
    var isWasher: Boolean = false
) : Serializable {
    private var myMachine = false

    fun setMyMachine(myMachine: Boolean) {
        this.myMachine = myMachine
    }

    fun isMyMachine() = myMachine
}
