// Stand-in for the host framework that loads the plug-in: the interface a plug-in implements.
package com.eq4096.up.core;

public interface IPlugin {
    void onNewIntent(String src, Object msg);

    String getInfo();

    void exec(String src_s, Object reply);

    void onActivityResult(String src, Object msg);

    void onDestroy(String s, Object msg);

    void onPause(String s, Object msg);

    void onResume(String s, Object msg);
}
