// Stand-in for the host framework: the activity and application, set by whoever hosts the plug-in.
package com.eq4096.up.core;

import android.app.Activity;
import android.app.Application;

public class UP {
    public static Activity act;
    public static Application app;
}
