package io.live4.restream
