/*
 * Holds a text message and an analytics Bundle that report on a finished stream.
 */
package io.live4.core

import android.os.Bundle

class StreamSuccessInfo(val slackMessage: String, val analyticsBundle: Bundle)
