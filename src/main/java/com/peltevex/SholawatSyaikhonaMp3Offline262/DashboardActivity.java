package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.app.Activity;

/**
 * The launcher. SKELETON.
 */
public class DashboardActivity extends Activity {
}
