/*
 * Forwards a permission check to the given HomeActivity and returns its grant result.
 */
package com.syronix.te;

import com.syronix.te.view.HomeActivity;

public final class PermissionCheck {

    public static int checkSelfPermission(HomeActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }
}
