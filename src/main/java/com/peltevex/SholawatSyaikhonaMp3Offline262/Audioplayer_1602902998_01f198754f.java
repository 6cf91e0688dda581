package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * A player screen. SKELETON.
 */
public class Audioplayer_1602902998_01f198754f extends AudioplayerActivity {
}
