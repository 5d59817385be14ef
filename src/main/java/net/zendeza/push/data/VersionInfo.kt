/*
 * Carries release details: version name and code, package link and size, SHA-256 digest, notes and
 * a required-update flag.
 */
package net.zendeza.push.data

data class VersionInfo(
    val latestVersion: String,
    val latestVersionCode: Int,
    val apkUrl: String,
    val apkSize: Long,
    val sha256: String,
    val releaseNotes: String,
    val publishedAt: String,
    val requiredUpdate: Boolean
)
