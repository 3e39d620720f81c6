// Stand-in for the host framework's debug log: prints the line.
package com.eq4096.up.debug;

public class debug {
    public static void out(String s) {
        System.out.println(s);
    }
}
