package io.live4.network

/**
 * Private to this file and memberless, so nothing elsewhere can reference it.
 */
private class RxHttp
