/*
 * Turns the queue_settings JSON object into an immutable value with defaults filled in, and
 * exposes two flags derived from the raw strings.
 */
package io.dorrotec.qtv

import org.json.JSONObject

/** Queue display settings, parsed from registrations/queue_settings. */
data class QueueSettings(
    val id: Long,
    val logoUrl: String,
    val callBy: String,            // defaults to "number"
    val mediaType: String,         // "image" | "video"
    val videoUrl: String?,
    val scrollingText: String?,
    val textLanguage: String?,
    val themeColor: String,        // defaults to "#333333"
    val tvRatio: String?,
) {
    /**
     * Both flags compare exactly and case-sensitively, so any other media_type counts as an image
     * and any other call_by as not by number.
     */
    val isVideo: Boolean get() = mediaType == "video"
    val isCallByNumber: Boolean get() = callBy == "number"

    companion object {
        /**
         * media_type falls back to image, and a missing logo or file falls back to an empty
         * string. A missing or non-numeric id becomes 0 through optLong. Because optStringOrNull
         * checks isNull, an explicit JSON null triggers the same defaults as an absent key.
         */
        fun parse(o: JSONObject) = QueueSettings(
            id            = o.optLong("id"),
            logoUrl       = o.optJSONObject("logo")?.optStringOrNull("file").orEmpty(),
            callBy        = o.optStringOrNull("call_by") ?: "number",
            mediaType     = o.optStringOrNull("media_type") ?: "image",
            videoUrl      = o.optStringOrNull("video_url"),
            scrollingText = o.optStringOrNull("scrolling_text"),
            textLanguage  = o.optStringOrNull("text_language"),
            themeColor    = o.optStringOrNull("theme_color") ?: "#333333",
            tvRatio       = o.optStringOrNull("tv_ratio"),
        )
    }
}
