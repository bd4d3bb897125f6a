/*
 * Builds random UUID strings with the hyphens stripped, leaving 32 hex characters.
 */
package com.ellerix.common.utils;

import java.util.UUID;

public class UUIDTools {

    public static String getUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
