/*
 * Reverse lookup from a Facebook privacy string to Privacy: "SELF" gives OnlyMe. Null input and
 * values with no exact match, such as "self", give null.
 */
@file:JvmName("PrivacyKt")

package io.live4.facebook

fun fromFBValue(value: String?): Privacy? = Privacy.values().find { it.fbValue == value }
