/*
 * Answers permission questions about the Facebook SDK's current access token. Each check reads the
 * token afresh from AccessToken.getCurrentAccessToken, so results follow logins and logouts
 * without any cached state here. Every has/can method returns false when no token exists rather
 * than throwing. canPublishVideoToPages combines two of these checks, and the string constants
 * double as the permission names requested or tested.
 */
package io.live4.facebook;

import com.facebook.AccessToken;

import java.util.Arrays;
import java.util.List;

public class FBPermissionHelpers {

    public static final String EMAIL = "email";
    public static final String PAGES_SHOW_LIST = "pages_show_list";
    public static final String PUBLIC_PROFILE = "public_profile";
    public static final String PUBLISH_VIDEO = "publish_video";
    public static final String PUBLISH_PAGES = "publish_pages";
    public static final String PUBLISH_TO_GROUPS = "publish_to_groups";
    public static final String MANAGE_PAGES= "manage_pages";
    public static final String USER_VIDEOS = "user_videos";
    public static final String GROUPS_ACCESS_MEMBER_INFO= "groups_access_member_info";

    /**
     * Built with Arrays.asList, so the list is fixed-size: add or remove throws
     * UnsupportedOperationException, although set can replace an entry.
     */
    public static final List<String> loginPermissions = Arrays.asList(EMAIL, USER_VIDEOS);

    /**
     * Checks only that the granted set contains the name; an expired token that still lists the
     * permission still returns true.
     */
    public static boolean hasPublishVideoPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(PUBLISH_VIDEO);
    }

    public static boolean hasUserVideosPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(USER_VIDEOS);
    }

    public static boolean hasPagesShowListPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(PAGES_SHOW_LIST);
    }

    public static boolean hasPublishPagesPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(PUBLISH_PAGES);
    }

    public static boolean canAccessGroupsMemberInfo() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(GROUPS_ACCESS_MEMBER_INFO);
    }

    public static boolean hasManagePagesPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(MANAGE_PAGES);
    }

    /**
     * Both permissions must be present; with publish_pages granted but manage_pages missing, this
     * returns false.
     */
    public static boolean canPublishVideoToPages() {
        return hasPublishPagesPermission() && hasManagePagesPermission();
    }

    public static boolean canPublishToGroups() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(PUBLISH_TO_GROUPS);
    }

    /**
     * Relies on the SDK's own notion of an active token, unlike the methods above, which test only
     * for a present token and a granted name.
     */
    public static boolean isLoggedIn() {
        return AccessToken.isCurrentAccessTokenActive();
    }

    /**
     * Returns false when there is no token at all, so a false result does not mean a usable
     * session exists.
     */
    public static boolean isTokenExpired(){
        return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().isExpired();
    }
}
