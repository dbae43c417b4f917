package cn.zalleno.mapsdk.internal;

/** Why a cue text is composed. */
public enum SpeechReason {
    UNKNOWN
}
