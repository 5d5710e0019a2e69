/*
 * Reports whether the provisioning_done flag is set in the profile store; a flag that was never
 * set counts as not provisioned.
 */
package com.dalrara.auth;

import com.dalrara.utils.PreferenceUtil;

public class AuthHelper {

    public static boolean isProvisioned() {
        return PreferenceUtil.getbool("provisioning_done", false);
    }
}
