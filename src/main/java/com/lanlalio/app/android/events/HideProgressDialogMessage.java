package com.lanlalio.app.android.events;

/**
 * This is an internal bus message used for hiding the "progress dialog"
 *
 */
public class HideProgressDialogMessage {

    /**
     * Carries no data; receivers react to the message type alone.
     */
    public HideProgressDialogMessage(){

    }

}
