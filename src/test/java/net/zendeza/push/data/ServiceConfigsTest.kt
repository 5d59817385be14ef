/*
 * Plain JVM checks of ServiceConfigs: mapping typed host input to a known or custom service, and
 * rewriting API base URLs.
 */
package net.zendeza.push.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServiceConfigsTest {
    @Test
    fun hostInputFindsKnownServiceOrBuildsCustomOne() {
        // Matching ignores case, scheme and trailing slash, and a known site's support subdomain
        // maps to the same service.
        assertEquals("zendeza", ServiceConfigs.fromHostInput("https://ALPHA.example/")?.serviceId)
        assertEquals("boards", ServiceConfigs.fromHostInput("support.beta.example")?.serviceId)
        // Spaces, port and path are dropped. The id swaps dots and hyphens for underscores, and
        // the API URL becomes https with /api on the host.
        val custom = ServiceConfigs.fromHostInput(" https://my-server.example:8443/path ")!!
        assertEquals(
            listOf("my_server_example", "my-server.example", "https://my-server.example/api"),
            listOf(custom.serviceId, custom.displayName, custom.apiBaseUrl),
        )
        assertNull(ServiceConfigs.fromHostInput("bad host!"))
        assertNull(ServiceConfigs.fromHostInput(""))
    }

    @Test
    fun apiBaseUrlsMapKnownHostsAndDropTrailingSlash() {
        // Known services get their fixed API host whatever path was given. An unknown host keeps
        // its own and drops repeated trailing slashes.
        assertEquals("https://support.beta.example/api", ServiceConfigs.normalizeApiBaseUrl("boards", "https://beta.example/"))
        assertEquals("https://support.delta.example/api", ServiceConfigs.normalizeApiBaseUrl("hamster", "https://delta.example/api/"))
        assertEquals("https://other.example/api", ServiceConfigs.normalizeApiBaseUrl("boards", "https://other.example/api//"))
        // With a blank display name, the account borrows its host.
        val account = LinkedServiceAccount("x", "", "https://x.example/", null, null, null, null, true, null)
        assertEquals("https://x.example/api" to "x.example", ServiceConfigs.forAccount(account).let { it.apiBaseUrl to it.displayName })
    }
}
