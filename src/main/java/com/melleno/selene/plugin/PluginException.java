/*
 * Checked exception carrying only a message, thrown by PluginBase operations such as getFile.
 */
package com.melleno.selene.plugin;

public class PluginException extends Exception {

    public PluginException(String message)
    {
        super(message);
    }
}
