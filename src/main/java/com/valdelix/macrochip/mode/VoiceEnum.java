package com.valdelix.macrochip.mode;

/**
 * Voice commands; the names are the keys of the voice command table (assets/voice/voice_commands.txt).
 */
public enum VoiceEnum {
    FOR_WARD, BACK_WARD, LEFT, RIGHT, FLY, DOWN, STOP
}
