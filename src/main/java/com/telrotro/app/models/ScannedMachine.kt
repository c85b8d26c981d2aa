package com.telrotro.app.models

/**
 * A machine found by its QR code: its room and its node in that room.
 */
class ScannedMachine(
    var roomId: String? = null,
    var machineNode: String? = null
)
