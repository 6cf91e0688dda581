package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * A player screen. SKELETON.
 */
public class Audioplayer_1602903000_a887e11c85 extends AudioplayerActivity {
}
