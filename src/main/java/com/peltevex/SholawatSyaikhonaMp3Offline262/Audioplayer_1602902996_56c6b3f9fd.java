package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * A player screen. SKELETON.
 */
public class Audioplayer_1602902996_56c6b3f9fd extends AudioplayerActivity {
}
