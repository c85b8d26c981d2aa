package com.telrotro.app.models

import moe.banana.jsonapi2.Resource

/**
 * A temperature setting; its id is the rate sent to the machine.
 */
class Temperature(var name: String? = null) : Resource()
