// Stand-in for the host framework: the host's settings (api_url, vivo_params, vivo_init).
package com.eq4096.up.core;

import org.json.JSONObject;

public class service {
    public static JSONObject config = new JSONObject();
}
