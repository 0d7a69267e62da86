/*
 * Builds a Registration from a JSON object: absent or JSON-null fields become empty strings, while
 * seatId and voiceUrl may stay null; patient and seat fields come from nested objects.
 */
package io.dorrotec.qtv

import org.json.JSONObject

data class Registration(
    val pid: String,
    val queueNo: String,
    val patientName: String,
    val seatId: String?,
    val seatName: String,
    val voiceUrl: String?,
    /** Dedupe key; [parse] falls back to pid when none is given. */
    val cardKey: String,
    /** Whether the card should blink. */
    val blink: Boolean,
) {
    companion object {
        fun parse(o: JSONObject, cardKey: String? = null, blink: Boolean = false): Registration {
            // opt plus toString keeps numeric ids as text, e.g. 42 becomes "42"; filtering
            // JSONObject.NULL stops a JSON null from becoming "null".
            val pid = o.opt("pid")?.takeIf { it != JSONObject.NULL }?.toString() ?: ""
            // With no seat object, seatId is null and seatName is empty.
            val seat = o.optJSONObject("seat")
            return Registration(
                pid = pid,
                queueNo = o.opt("queue_no")?.takeIf { it != JSONObject.NULL }?.toString() ?: "",
                patientName = o.optJSONObject("patient")?.optStringOrNull("name") ?: "",
                seatId = seat?.opt("id")?.takeIf { it != JSONObject.NULL }?.toString(),
                seatName = seat?.optStringOrNull("qtv_display_name") ?: "",
                voiceUrl = o.optStringOrNull("voice_url"),
                cardKey = cardKey ?: pid,
                blink = blink,
            )
        }
    }
}
