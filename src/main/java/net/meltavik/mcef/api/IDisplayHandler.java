/*
 * Receives the browser and its new URL after loadURL.
 */
package net.meltavik.mcef.api;

public interface IDisplayHandler {
    void onAddressChange(IBrowser browser, String url);
}
