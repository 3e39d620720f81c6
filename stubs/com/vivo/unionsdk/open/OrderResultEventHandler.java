// Stand-in for the vendor's game SDK, which no registry serves.
package com.vivo.unionsdk.open;

public interface OrderResultEventHandler {
    void process(OrderResultInfo orderResultInfo);
}
