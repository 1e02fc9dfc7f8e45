/*
 * Callback telling listeners whether the Mnp tab should be visible.
 */
package com.valdalia.iwi.managers;

public interface IwiPreferencesListener extends Listener
{
    public void onShowMnpTab(boolean visible);
}
