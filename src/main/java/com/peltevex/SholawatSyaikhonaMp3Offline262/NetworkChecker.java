package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * Tells whether the device is online. SKELETON.
 */
final class NetworkChecker {
    static boolean isConnected() {
        return false;
    }
}
