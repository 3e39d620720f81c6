// Stand-in for the host framework: hands an answer to the reply target that the caller gave exec,
// a BiConsumer of the answer text and its ret.
package com.eq4096.up.core;

import java.util.function.BiConsumer;

public class service_callback {
    @SuppressWarnings("unchecked")
    public static void callback(Object reply, String answer, int ret) {
        ((BiConsumer<String, Integer>) reply).accept(answer, ret);
    }
}
