/*
 * Keeps a fixed set of service presets and resolves a full ServiceConfig from them. The presets
 * serve three lookups: by id through find, by stored account fields through forAccount, and by a
 * typed host through fromHostInput. forAccount fills blank fields from a preset and then passes
 * the API address through normalizeApiBaseUrl. Host comparisons all go through normalizeHost, so
 * scheme, case, port and path do not affect a match.
 */
package net.zendeza.push.data

import java.net.URI
import java.util.Locale

object ServiceConfigs {
  private val zendeza = ServiceConfig(
    serviceId = "zendeza",
    displayName = "ALPHA.EXAMPLE",
    baseUrl = "https://alpha.example",
    apiBaseUrl = "https://support.alpha.example/api",
    isAdultService = true
  )
  private val boards = ServiceConfig(
    serviceId = "boards",
    displayName = "BETA.EXAMPLE",
    baseUrl = "https://beta.example",
    apiBaseUrl = "https://support.beta.example/api",
    isAdultService = false
  )
  private val twoChl = ServiceConfig(
    serviceId = "",
    displayName = "",
    baseUrl = "https://gamma.example",
    apiBaseUrl = "https://support.gamma.example/api",
    isAdultService = true
  )
  private val hamster = ServiceConfig(
    serviceId = "hamster",
    displayName = "DELTA.EXAMPLE",
    baseUrl = "https://delta.example",
    apiBaseUrl = "https://support.delta.example/api",
    isAdultService = false
  )

  /**
   * Order matters: find falls back to the first entry, and the other lookups return the earliest
   * match.
   */
  val services = listOf(zendeza, boards, twoChl, hamster)
  /**
   * A subset of services; lookups still use the full list.
   */
  val selectableServices = listOf(zendeza, boards)

  /**
   * An unknown id never yields null; it returns the first preset in services.
   */
  fun find(serviceId: String): ServiceConfig {
    return services.firstOrNull { it.serviceId == serviceId } ?: services.first()
  }

  // Fills blank account fields from the matching preset, or from fallbacks when none matches.
  fun forAccount(account: LinkedServiceAccount): ServiceConfig {
    val preset = services.firstOrNull { it.serviceId == account.serviceId }
    return ServiceConfig(
      serviceId = account.serviceId.ifBlank { preset?.serviceId ?: "zendeza" },
      displayName = account.displayName.ifBlank {
        preset?.displayName ?: hostLabel(account.baseUrl)
      },
      baseUrl = account.baseUrl.ifBlank { preset?.baseUrl ?: "https://alpha.example" },
      apiBaseUrl = normalizeApiBaseUrl(
        account.serviceId.ifBlank { preset?.serviceId ?: "zendeza" },
        account.apiBaseUrl?.takeIf { it.isNotBlank() } ?: preset?.apiBaseUrl
        ?: "${account.baseUrl.ifBlank { "https://alpha.example" }.trimEnd('/')}/api"
      ),
      isAdultService = preset?.isAdultService ?: false
    )
  }

  // Maps known hosts of a service to that service's canonical API base URL.
  fun normalizeApiBaseUrl(serviceId: String, apiBaseUrl: String): String {
    val normalized = apiBaseUrl.trimEnd('/')
    if (serviceId == "boards" && normalizeHost(normalized) == "beta.example") {
      return boards.apiBaseUrl
    }
    if (serviceId == "" && normalizeHost(normalized) in setOf("", "support.alpha.example")) {
      return twoChl.apiBaseUrl
    }
    if (serviceId == "hamster" && normalizeHost(normalized) in setOf("delta.example", "support.delta.example")) {
      return hamster.apiBaseUrl
    }
    // Any other id and host pair is returned unchanged apart from the trimmed slashes.
    return normalized
  }

  fun isLegacyTwoChlApiBaseUrl(serviceId: String, apiBaseUrl: String): Boolean {
    return serviceId == "" && normalizeHost(apiBaseUrl) == "support.alpha.example"
  }

  // Returns a known service for the host, or builds a custom config for an unknown one.
  fun fromHostInput(input: String): ServiceConfig? {
    // Input whose host has characters outside letters, digits, dots and hyphens yields null.
    val host = normalizeHost(input) ?: return null
    // A host matches a preset's site host or its API host, so "support.beta.example" resolves to
    // boards.
    services.firstOrNull { normalizeHost(it.baseUrl) == host || normalizeHost(it.apiBaseUrl) == host }
      ?.let { return it }

    val baseUrl = "https://$host"
    // For example, "my-site.example" gives "my_site_example", and "..." leaves nothing after
    // trimming, so it becomes "custom".
    val serviceId = host
      .replace(Regex("[^a-z0-9]+"), "_")
      .trim('_')
      .take(32)
      .ifBlank { "custom" }
    return ServiceConfig(
      serviceId = serviceId,
      displayName = host,
      baseUrl = baseUrl,
      apiBaseUrl = "$baseUrl/api",
      isAdultService = false
    )
  }

  private fun normalizeHost(input: String): String? {
    val host = input
      .trim()
      .lowercase(Locale.US)
      .removePrefix("http://")
      .removePrefix("https://")
      .substringBefore('/')
      .substringBefore(':')
    return host.takeIf { it.matches(Regex("[a-z0-9.-]+")) }
  }

  private fun hostLabel(baseUrl: String): String {
    // If parsing fails or finds no host, as with "alpha" without a scheme, the scheme and trailing
    // slashes are stripped from the raw text.
    return runCatching { URI(baseUrl).host }.getOrNull()
      ?.takeIf { it.isNotBlank() }
      ?: baseUrl.removePrefix("https://").removePrefix("http://").trimEnd('/')
  }
}
