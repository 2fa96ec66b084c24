/*
 * Holds per-job moisture settings: reference readings keyed by material, plus a water class and
 * dehumidifier choices with fixed defaults.
 */
package com.solnovo.arcapture

import java.util.EnumMap

class JobMoisture {
    val reference = EnumMap<Moisture.Material, Float>(Moisture.Material::class.java)
    var waterClass: Int = 2
    var dehumidifierType: String = "lgr"
    var dehumidifierSize: String = "medium"

    /**
     * True once any value leaves the defaults that the initialisers and clear also set, so all
     * three must stay in step.
     */
    val isSet: Boolean get() = reference.isNotEmpty() ||
        waterClass != 2 || dehumidifierType != "lgr" || dehumidifierSize != "medium"

    fun clear() {
        reference.clear(); waterClass = 2; dehumidifierType = "lgr"; dehumidifierSize = "medium"
    }
}
