/*
 * Two-call contract to start and stop playback; either call may throw
 * SipService.SameThreadException.
 */
package com.dalrara.pjsip.player;

import com.dalrara.service.SipService;

public interface IPlayerHandler {

    void startPlaying() throws SipService.SameThreadException;

    void stopPlaying() throws SipService.SameThreadException;
}
