/*
 * Unit tests of the JSON parsers and of the YouTube link rule, run without the server or an
 * activity.
 */
package io.dorrotec.qtv

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that the jobs rest on, where a fault would not show in the jobs' own tests. */
class RulesTest {
    @Test fun serverJsonFallsBackOnMissingAndNullFields() {
        val settings = QueueSettings.parse(JSONObject("""{"id": 5, "logo": {"file": null}, "call_by": null, "theme_color": null}"""))
        // Null or missing fields take defaults. For example, a null call_by gives number and a
        // null theme_color gives #333333.
        assertEquals(QueueSettings(5, "", "number", "image", null, null, null, "#333333", null), settings)
        val reg = Registration.parse(
            JSONObject("""{"pid": 7, "queue_no": 12, "patient": {"name": null}, "seat": {"id": 3, "qtv_display_name": null}, "voice_url": null}"""),
        )
        // queue_no 12 and seat id 3 are numbers in the JSON but are compared as strings.
        assertEquals(Registration("7", "12", "", "3", "", null, "7", false), reg)
    }

    @Test fun youtubeLinksBecomeLoopingEmbedsAndOtherLinksAreRefused() {
        val embed = "https://www.youtube.com/embed/aqz-KE-bpKQ?autoplay=1&loop=1&playlist=aqz-KE-bpKQ&controls=0"
        // Each accepted form gives the same embed: http or https, with or without a host prefix,
        // other query parameters before v, spaces around the link, and a trailing ?t=.
        listOf(
            "https://www.youtube.com/watch?v=aqz-KE-bpKQ",
            "youtube.com/watch?feature=share&v=aqz-KE-bpKQ",
            " https://m.youtube.com/watch?v=aqz-KE-bpKQ ",
            "https://youtu.be/aqz-KE-bpKQ?t=5",
            "https://www.youtube.com/embed/aqz-KE-bpKQ",
        ).forEach { assertEquals(it, embed, youtubeEmbedUrl(it)) }
        // Refused: null, empty, another video site, a YouTube path that is not a video, and a host
        // that only ends in youtube.com.
        listOf(null, "", "https://vimeo.com/76979871", "https://www.youtube.com/channel/UCaqzKEbpKQ", "https://notyoutube.com/watch?v=aqz-KE-bpKQ")
            .forEach { assertNull(it, youtubeEmbedUrl(it)) }
    }
}
