package com.pelrorio.adman.voice;

/**
 * The voice part of the ad SDK; its name tags the log.
 */
public class AdmanVoice {
}
