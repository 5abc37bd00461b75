/*
 * Shared SLF4J logger, named after RxWifi, for this package's wifi streams.
 */
package io.live4.network

import org.slf4j.LoggerFactory

internal val log = LoggerFactory.getLogger(RxWifi::class.java)
