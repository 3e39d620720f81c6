// Stand-in for the vendor's game SDK, which no registry serves.
package com.vivo.unionsdk.open;

public interface QueryOrderCallback {
    void onResult(int vivoSignMd5VerifyResult, OrderResultInfo orderResultInfo);
}
