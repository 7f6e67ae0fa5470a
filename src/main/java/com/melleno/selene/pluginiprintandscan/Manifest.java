/*
 * Holds the permission string guarding access to the platform's content provider.
 */
package com.melleno.selene.pluginiprintandscan;

public final class Manifest {

    public static final class permission {
        public static final String ACCESS = "com.melleno.selene.CiQMobileContentProvider.ACCESS";

    }
}
