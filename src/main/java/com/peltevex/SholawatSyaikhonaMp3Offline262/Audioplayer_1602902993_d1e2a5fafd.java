package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * A player screen. SKELETON.
 */
public class Audioplayer_1602902993_d1e2a5fafd extends AudioplayerActivity {
}
