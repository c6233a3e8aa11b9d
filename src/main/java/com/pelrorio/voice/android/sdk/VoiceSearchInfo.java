package com.pelrorio.voice.android.sdk;

import com.pelrorio.voice.android.sdk.util.Beta;

/**
 * This class present info about successful or error recognition results
 */
@Beta
public class VoiceSearchInfo {

    /**
     * Source used for detect the end of an utterance and stop recording
     */
    public enum VadSource {
        /**
         * End of the utterance was manually detected by user
         */
        MANUAL,
        /**
         * End of the utterance was detected using a local VAD
         */
        LOCAL,
        /**
         * End of the utterance was detected using a remote VAD
         */
        SERVER,
        /**
         * Utterance timeout was expired
         */
        TIMEOUT
    }

    /**
     * Error type that explains failed recognition result
     */
    public enum ErrorType {
        /**
         * Transport error during voice recognition call
         */
        NETWORK,
        /**
         * Protocol error during voice recognition call
         */
        PROTOCOL,
        /**
         * Timeout during voice recognition call
         */
        TIMEOUT,
        /**
         * Error during audio recording
         */
        AUDIO,
        /**
         * Error during user authentication
         */
        AUTHENTICATION,
        /**
         * Unknown error
         */
        UNKNOWN
    }

    /**
     * All three times are kept exactly as the builder supplied them, and any time the builder
     * never set stays -1. For example, start 1000, recording end 4000 and end 4500 give a
     * recording duration of 3000 and a receiving duration of 1500, with a total of 3500.
     */
    private final long startTime;
    private final long recordingEndTime;
    private final long endTime;
    private final long parseDuration;
    private final VadSource vadSource;
    private final String contentBody;

    private final ErrorType errorType;
    private final Throwable errorException;

    /**
     * Full voice recognition session duration
     * @return
     */
    public long getTotalDuration() {
        // Neither time is checked for -1 here. With start 1000 and no end set, the result is -1 -
        // 1000 = -1001.
        return endTime - startTime;
    }

    /**
     * Audio recording stage duration
     * @return duration in miliseconds
     */
    public long getRecordingDuration() {
        // recordingEndTime stays -1 while the recording end is unknown
        return recordingEndTime >= 0 ? recordingEndTime - startTime : -1;
    }

    /**
     * Response receiveing stage duration
     * @return duration in miliseconds
     */
    public long getReceivingDuration() {
        // recordingEndTime stays -1 while the recording end is unknown
        return recordingEndTime >= 0 ? endTime - recordingEndTime : -1;
    }

    /**
     * Time when voice recognition session was started
     * @return
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Time when audio recording was stopped
     * @return
     */
    public long getRecordingEndTime() {
        // Returns -1 if the builder never set it.
        return recordingEndTime;
    }

    /**
     * Time when voice recognition was finished
     * @return
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * The duration of parsing response (JSON) into model
     * @return
     */
    public long getParseDuration() {
        // Returns -1 if the builder never set it.
        return parseDuration;
    }
    /**
     * VAD source
     * @return
     */
    public VadSource getVadSource() {
        return vadSource;
    }

    /**
     * The content part of response from server
     * @return
     */
    public String getContentBody() {
        return contentBody;
    }

    /**
     * Error type
     * @return error data or null
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Exception that causes error
     * @return error data or null
     */
    public Throwable getErrorException() {
        return errorException;
    }

    /**
     * Values are copied once. Later changes to the same builder do not reach this instance.
     */
    private VoiceSearchInfo(Builder builder) {
        this.startTime = builder.startTime;
        this.recordingEndTime = builder.recordingEndTime;
        this.endTime = builder.endTime;

        this.parseDuration = builder.parseDuration;
        this.vadSource = builder.vadSource;

        this.contentBody = builder.contentBody;

        this.errorType = builder.errorType;
        this.errorException = builder.errorException;
    }

    /**
     * Fields are volatile so values set on one thread are seen by a thread that calls build().
     * build() reads them one by one, so it is not an atomic snapshot, and it may be called
     * repeatedly.
     */
    public static class Builder {
        private volatile long startTime = -1;
        private volatile long recordingEndTime = -1;
        private volatile long endTime = -1;

        private volatile long parseDuration = -1;
        private volatile VadSource vadSource;

        private volatile String contentBody;

        private volatile ErrorType errorType;
        private volatile Throwable errorException;

        public Builder withStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder withRecordingEndTime(long recordingEndTime) {
            this.recordingEndTime = recordingEndTime;
            return this;
        }

        public Builder withEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setVadSource(VadSource vadSource) {
            this.vadSource = vadSource;
            return this;
        }

        public Builder withContentBody(String body) {
            this.contentBody = body;
            return this;
        }

        /**
         * Type and exception are always replaced together. Passing nulls clears both.
         */
        public Builder withError(ErrorType errorType, Throwable error) {
            this.errorType = errorType;
            this.errorException = error;
            return this;
        }

        public Builder withParseDuration(long parseDuration) {
            this.parseDuration = parseDuration;
            return this;
        }

        public VoiceSearchInfo build() {
            return new VoiceSearchInfo(this);
        }
    }
}
