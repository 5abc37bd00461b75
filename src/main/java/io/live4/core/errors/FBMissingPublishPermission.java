/*
 * Checked exception that records whether a page or a group lacked the permission; the constructor
 * sets the kind once and the getter returns it.
 */
package io.live4.core.errors;

public class FBMissingPublishPermission extends Exception {

    public enum FBMissingPermissionType {
        PAGE,
        GROUP
    }

    FBMissingPermissionType type;

    public FBMissingPublishPermission(FBMissingPermissionType t) {
        this.type = t;
    }

    public FBMissingPermissionType getMissingPermissionType() {
        return type;
    }

}
