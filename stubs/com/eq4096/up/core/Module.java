// Stand-in for the host framework: the host handing an action to the game. This one prints it.
package com.eq4096.up.core;

import android.app.Application;

import com.eq4096.up.debug.debug;

public class Module {
    public static Module pthis = new Module();

    public void execute(Application app, String json, Object reply) {
        debug.out("module execute: " + json);
    }
}
