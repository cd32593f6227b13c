/*
 * An AudioService with only its action prefix replaced, so it answers intents carrying the
 * soundboard's own prefix.
 */
package com.dalrinor.topnokiaringtone;

/**
 * The player the soundboards bind (action soundboard.action.START); its commands are the
 * soundboard's own actions.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.dalrinor.topnokiaringtone.soundboard.";
    }
}
