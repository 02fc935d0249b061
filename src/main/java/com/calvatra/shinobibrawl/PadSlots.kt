package com.calvatra.shinobibrawl

/**
 * Stable deviceId -> slot table. Assigns the lowest free slot on first
 * sight and keeps it until the device is removed.
 */
class PadSlots(private val max: Int = 4) {
    private val byDevice = LinkedHashMap<Int, PadState>()

    /** Existing state for [deviceId] or a fresh one, or null if all
     *  slots are taken. */
    fun get(deviceId: Int, name: String): PadState? {
        byDevice[deviceId]?.let { return it }
        val used = byDevice.values.map { it.slot }.toSet()
        // Picks the lowest unused index. For example, if slots 0..2 are taken and 1 is removed,
        // the next pad gets 1. Returns null when all slots are in use.
        val slot = (0 until max).firstOrNull { it !in used } ?: return null
        return PadState(slot, name).also { byDevice[deviceId] = it }
    }

    fun remove(deviceId: Int): PadState? = byDevice.remove(deviceId)

    fun all(): Collection<PadState> = byDevice.values
}
