// Stand-in for the vendor's game SDK, a billing and sign-in service that can't be had here.
// Payments and queries answer unpaid unless a test sets the code that they answer.
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VivoUnionSDK {
    /** The code payV2 answers; 0 (paid) and -100 (ask the server) only when a test sets them. */
    public static int payResultCode = -1;
    /** The code queryOrderResult answers; 0 (paid) only when a test sets it. */
    public static int queryResultCode = 3;
    /** The handler for orders the SDK pushes; a test pushes an order by calling it. */
    public static OrderResultEventHandler orderResultEventHandler;
    /** Orders completed with sendCompleteOrderNotification, in the order they came. */
    public static final BlockingQueue<OrderResultInfo> completedOrders = new LinkedBlockingQueue<>();

    public static void payV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback) {
        callback.onVivoPayResult(payResultCode,
                new OrderResultInfo(payInfo.cpOrderNo, UUID.randomUUID().toString()));
    }

    public static void queryOrderResult(VivoQueryOrderInfo queryInfo, QueryOrderCallback callback) {
        callback.onResult(queryResultCode, new OrderResultInfo(queryInfo.cpOrderNumber, queryInfo.orderNumber));
    }

    public static void registerOrderResultEventHandler(OrderResultEventHandler handler) {
        orderResultEventHandler = handler;
    }

    public static void sendCompleteOrderNotification(OrderResultInfo orderResultInfo) {
        completedOrders.add(orderResultInfo);
    }

    public static void exit(Activity activity, VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", (dialog, which) -> callback.onExitConfirm())
                .setNegativeButton("Cancel", (dialog, which) -> callback.onExitCancel())
                .show();
    }
}
