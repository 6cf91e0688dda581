package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * A player screen. SKELETON.
 */
public class Audioplayer_1602903000_b78a50d052 extends AudioplayerActivity {
}
