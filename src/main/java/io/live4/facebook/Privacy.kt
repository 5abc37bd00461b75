/*
 * Maps each privacy option to the string the Facebook API uses for it.
 */
package io.live4.facebook

enum class Privacy(val fbValue: String) {
    Page("PAGE"),
    Group("GROUP"),
    OnlyMe("SELF"),
    Custom("CUSTOM"),
    Friends("ALL_FRIENDS"),
    FriendsOfFriends("FRIENDS_OF_FRIENDS"),
    Public("EVERYONE")
}
