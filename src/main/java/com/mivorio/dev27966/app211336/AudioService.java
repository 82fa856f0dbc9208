package com.mivorio.dev27966.app211336;

import android.content.Intent;
import android.os.IBinder;

public class AudioService extends android.app.Service { public enum PlayerState { Stopped, Preparing, Playing, Paused } public IBinder onBind(Intent i) { return null; } }
