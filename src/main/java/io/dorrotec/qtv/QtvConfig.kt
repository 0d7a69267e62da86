package io.dorrotec.qtv

/** Runtime configuration: clinic slug and environment. */
data class QtvConfig(
    val slug: String,
    val env: Env,
)
