package io.dorrotec.qtv

/**
 * The clinic servers to choose from. The system properties `qtv.apiUrl` and `qtv.wsUrl`, when
 * set, replace the chosen entry's URLs (they point runs and tests at a server on this machine).
 */
enum class Env(
    val label: String,
    private val defaultApiUrl: String,
    private val defaultWsUrl: String,
    val wsRealm: String,
) {
    PROD("Production", "https://api.dorrotec.co", "wss://ws.dorrotec.co/ws", "qtv"),
    STAGING("Staging", "https://api.staging.dorrotec.co", "wss://ws.staging.dorrotec.co/ws", "qtv");

    /** REST base; paths such as /clinics/… are appended to it. */
    val apiUrl: String get() = System.getProperty("qtv.apiUrl") ?: defaultApiUrl
    val wsUrl: String get() = System.getProperty("qtv.wsUrl") ?: defaultWsUrl
}
