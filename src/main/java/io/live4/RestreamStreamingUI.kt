package io.live4
