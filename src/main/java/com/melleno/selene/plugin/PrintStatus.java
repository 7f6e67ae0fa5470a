/*
 * Codes sent to the platform with a job id through PrintUpdateStatus, for example [7,1].
 */
package com.melleno.selene.plugin;

public final class PrintStatus {

    public static final int PRINT_STATUS_START = 0;
    public static final int PRINT_STATUS_FINISH = 1;
    public static final int PRINT_STATUS_ERROR = 2;
    public static final int PRINT_STATUS_CANCEL = 3;
}
