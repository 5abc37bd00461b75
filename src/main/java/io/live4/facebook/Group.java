/*
 * Gson-filled group record; privacy is private and is read only through the three is-methods.
 */
package io.live4.facebook;

public class Group {
    public String description;
    public String icon;
    public String id;
    public String name;
    public String permissions;
    private GroupPrivacy privacy;

    public enum GroupPrivacy {
        CLOSED, OPEN, SECRET
    }

    public boolean isOpen() {
        // A missing privacy value counts as open, so such a group is open but neither closed nor
        // secret.
        return privacy == GroupPrivacy.OPEN || privacy == null;
    }

    public boolean isClosed() {
        return privacy == GroupPrivacy.CLOSED;
    }

    public boolean isSecret() {
        return privacy == GroupPrivacy.SECRET;
    }

}
