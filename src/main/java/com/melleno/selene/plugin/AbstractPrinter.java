package com.melleno.selene.plugin;

public abstract class AbstractPrinter {

    protected long curJobId = 0;

    // Tells the platform the status of a print job; a failure to tell it is logged, not thrown.
    protected void updateStatus(long jobId, int status)
    {
        try {
            PluginBase.execPluginManager(PluginBase.FUNC_PRINT_UPDATE_STATUS, jobId, status);
        } catch (PluginException e) {
            PLogger.Log(200, 100047, "updateStatus: failed to update job " + jobId + " to " + status + ": " + e.getMessage());
        }
    }
}
