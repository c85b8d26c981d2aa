package com.telrotro.app.models

/**
 * A command sent to a machine; its state is followed under commands/<id>/status.
 */
class MachineCommand(
    var id: String = "",
    var commandType: String? = null
)
