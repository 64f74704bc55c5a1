/*
 * Hooks the assistant into Android's voice interaction framework, which calls onNewSession
 * whenever it starts a session and then shows the session returned.
 */
package com.dalnonia.dalnonia;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import app.overlay.HomeAssistantSession;

/**
 * Session service of the assistant: each assist request gets a new HomeAssistantSession.
 */
public class DalnoniaSessionService extends VoiceInteractionSessionService {

    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        // The service itself is the Context the session runs in, and nothing in args is read.
        return new HomeAssistantSession(this);
    }
}
