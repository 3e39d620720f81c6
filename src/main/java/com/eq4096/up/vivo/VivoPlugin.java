/*
 * Connects JSON requests from the host module to the vivo union SDK for payment and game exit, and
 * confirms each payment with a backend server before reporting it. For "pay", exec builds the SDK
 * pay request from the request data and from the appid in config, which init loads from
 * "vivo_params" in service.config. The SDK's pay callback then routes the result to checkorder, to
 * queryorder, or to a -2 answer. queryorder gets a signature from the server and asks the SDK for
 * the order result, then hands off to checkorder. checkorder asks the server whether the order is
 * paid, answers the caller and, on success, tells the SDK the order is complete. Orders the SDK
 * delivers through the handler registered in init take the same path with no reply target, and a
 * paid one ends in Module.pthis.execute.
 */
package com.eq4096.up.vivo;

import android.app.Activity;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.Module;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.eq4096.up.utils.Http;
import com.vivo.unionsdk.open.OrderResultEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.QueryOrderCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoQueryOrderInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class VivoPlugin implements IPlugin {
    /**
     * 1 once init has registered the order handler, 0 before that and after onDestroy; the value
     * is copied into service.config under "vivo_init", and onResume retries init while it is 0.
     */
    int setup_ok = 0;
    /**
     * Last descriptor string built by getInfo.
     */
    String info;

    /**
     * Parsed from "vivo_params" and only set when that string is non-empty; it supplies appid and
     * cpid to the pay and query builders.
     */
    JSONObject config;

    /**
     * Query callback that sends only a verify result of 0 to checkorder, with no reply target, so
     * only a paid order has any effect; every other code is dropped.
     */
    QueryOrderCallback queryOrderResult = new QueryOrderCallback() {
        @Override
        public void onResult(int vivoSignMd5VerifyResult, OrderResultInfo orderResultInfo) {
            switch (vivoSignMd5VerifyResult) {
                case 0: {
                    checkorder(orderResultInfo, null, null);
                }
                break;
            }
        }
    };

    /**
     * Checks an order against the server on a new thread. With a reply target it always answers
     * the caller with the server's ret; without one it only acts on success. Errors are printed
     * and answer a waiting caller with -2.
     */
    public void checkorder(OrderResultInfo orderResultInfo, Object reply, String src_s) {
        // The server round trip runs on its own thread, so the SDK callback or handler that calls
        // this returns at once.
        Thread checkorder = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    // The path is appended directly to api_url, so api_url has to end with a
                    // separator for the URL to be valid.
                    String url = service.config.getString("api_url") + "VIVO/checkorder";
                    JSONObject check = new JSONObject();
                    check.put("config", service.config);
                    check.put("order", orderResultInfo.getCpOrderNumber());
                    check.put("op", "checkorder");
                    // The request body carries the whole service.config, the cp order number and
                    // the op name.
                    String ret_s = Http.http_post(url, check.toString());
                    JSONObject ret_j = new JSONObject(ret_s);
                    // A missing or non-numeric "ret" counts as -2, the same as a failed check.
                    int check_s = ret_j.optInt("ret", -2);
                    JSONObject vivo = new JSONObject();
                    vivo.put("trans", orderResultInfo.getTransNo());
                    vivo.put("orderresultinfo", orderResultInfo);
                    if (reply != null) {
                        // The answer is built from the caller's original request, so the caller's
                        // own fields come back with method renamed to pay_result.
                        JSONObject ret = new JSONObject(src_s);
                        // getString throws if the original request has no "method", which skips
                        // this reply; the catch below answers -2 instead.
                        ret.getString("method");
                        ret.put("method", "pay_result");
                        ret.put("ret", check_s);
                        ret.put("vivo_ret", vivo);
                        service_callback.callback(reply, ret.toString(), check_s);
                        // The completion notice goes to the SDK only after the caller has been
                        // answered and the server has returned 0.
                        if (check_s == 0) {
                            VivoUnionSDK.sendCompleteOrderNotification(orderResultInfo);
                        }
                    } else {
                        // With no reply target, a failed check is silent: nothing is sent to the
                        // host and the SDK is not notified.
                        if (check_s == 0) {
                            JSONObject order = ret_j.optJSONObject("order");
                            JSONObject ret = new JSONObject();
                            ret.put("method", "pay_result");
                            ret.put("ret", check_s);
                            ret.put("action", "");
                            // action defaults to "" when the server sends no order object.
                            if (order != null)
                                ret.put("action", order.optString("action", ""));
                            // When order is null, org.json's put removes the key, so the message
                            // then carries no "data".
                            ret.put("data", order);
                            // Pushes the pay_result message into the host module with UP.app as
                            // context and no reply target, as if the host had been asked.
                            Module.pthis.execute(UP.app, ret.toString(), null);
                            VivoUnionSDK.sendCompleteOrderNotification(orderResultInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On the reply-less path, payfailed does nothing, so errors are only printed.
                    payfailed(reply, src_s, e);
                }
            }
        });
        checkorder.start();
    }

    /**
     * Answers a caller that waits on a failed server step with -2 and the exception text.
     */
    void payfailed(Object reply, String src_s, Exception e) {
        // With no reply target there is nobody to answer.
        if (reply != null) {
            try {
                JSONObject ret = new JSONObject(src_s);
                ret.put("method", "pay_result");
                ret.put("ret", -2);
                ret.put("error", e.toString());
                // Exceptions here, for example a src_s that is not JSON, are swallowed, and the
                // caller then gets no answer at all.
                service_callback.callback(reply, ret.toString(), -2);
            } catch (Exception ee) {

            }
        }
    }

    /**
     * Gets a signature and amount for the order from the server, then asks the SDK for the order
     * result. A verify result of 0 goes on to checkorder; 3 answers the caller with -2; any other
     * code sends no answer. A failed server step answers a waiting caller.
     */
    public void queryorder(OrderResultInfo orderResultInfo, Object reply, String src_s) {
        Thread queryorder = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    String url = service.config.getString("api_url") + "VIVO/getorderdata";
                    JSONObject check = new JSONObject();
                    check.put("config", service.config);
                    check.put("order", orderResultInfo.getCpOrderNumber());
                    // The server also gets the vivo transaction number so it can sign the query
                    // for that transaction.
                    check.put("vivotrans", orderResultInfo.getTransNo());
                    check.put("op", "getorderdata");
                    String ret_s = Http.http_post(url, check.toString());
                    JSONObject ret_j = new JSONObject(ret_s);
                    int check_s = ret_j.optInt("ret", -2);

                    // If the server returns no order data, no SDK query is made and a waiting
                    // caller gets the server's ret.
                    if (check_s == 0) {
                        // data must hold "signature" and "fee"; if either is missing, the
                        // exception lands in the outer catch and a waiting caller gets -2.
                        JSONObject data = ret_j.optJSONObject("data");
                        VivoQueryOrderInfo.Builder builder =
                                new VivoQueryOrderInfo.Builder(data.getString("signature"));

                        builder.appId(config.getString("appid")).
                                cpId(config.getString("cpid")).
                                cpOrderNumber(orderResultInfo.getCpOrderNumber()).
                                orderNumber(orderResultInfo.getTransNo()).
                                orderAmount(data.getInt("fee") + "");
                        // This callback runs later on the SDK's side; exceptions inside it are
                        // only printed, so in that case a waiting caller gets no answer from here.
                        VivoUnionSDK.queryOrderResult(builder.build(), new QueryOrderCallback() {
                            @Override
                            public void onResult(int vivoSignMd5VerifyResult, final OrderResultInfo orderResultInfo) {
                                try {
                                    switch (vivoSignMd5VerifyResult) {
                                        case 0: {
                                            // The reply target is passed on, so the caller's
                                            // answer now comes from checkorder.
                                            checkorder(orderResultInfo, reply, src_s);
                                        }
                                        break;
                                        case 3: {
                                            if (reply != null) {
                                                JSONObject vivo = new JSONObject();
                                                vivo.put("trans", orderResultInfo.getTransNo());
                                                vivo.put("orderresultinfo", orderResultInfo);
                                                JSONObject ret = new JSONObject(src_s);
                                                // Throws when the original request has no "method",
                                                // which drops this answer into the print-only catch
                                                // below.
                                                ret.getString("method");
                                                ret.put("method", "pay_result");
                                                ret.put("ret", -2);
                                                ret.put("vivo_ret", vivo);
                                                service_callback.callback(reply, ret.toString(), -2);
                                            }
                                        }
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } else if (reply != null) {
                        JSONObject ret = new JSONObject(src_s);
                        ret.put("method", "pay_result");
                        ret.put("ret", check_s);
                        service_callback.callback(reply, ret.toString(), check_s);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    payfailed(reply, src_s, e);
                }
            }
        };
        queryorder.start();
    }

    /**
     * Loads the vivo parameters and registers the SDK's order handler. Any exception leaves
     * setup_ok at 0, so a later onResume calls init again.
     */
    public void init() {

        try {
            // getString throws when "vivo_params" is absent, so init then stops before registering
            // the handler.
            String s = service.config.getString("vivo_params");
            if (!"".equals(s)) {
                config = new JSONObject(s);
            }
            // Orders the SDK reports outside a pay call go through queryorder with no reply
            // target, so only a confirmed payment reaches the host.
            VivoUnionSDK.registerOrderResultEventHandler(new OrderResultEventHandler() {
                @Override
                public void process(OrderResultInfo orderResultInfo) {
                    debug.out("process: " + orderResultInfo.toString());
                    queryorder(orderResultInfo, null, null);
                }
            });
            setup_ok = 1;
            service.config.put("vivo_init", setup_ok);
        } catch (Exception e) {

        }
    }


    @Override
    public void onNewIntent(String src, Object msg) {

    }

    @Override
    public String getInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "VIVO");
            json.put("version", "4.2.4");
            JSONArray array = new JSONArray();
            array.put("exit_game");
            array.put("login");
            array.put("register");
            array.put("pay");
            json.put("support", array);
            info = json.toString();
        } catch (Exception e) {

        }
        // If building the descriptor fails, the previous string is returned, or null on the first
        // call.
        return info;
    }

    /**
     * Latest request and reply target from exec; each call overwrites them.
     */
    public JSONObject src;
    public Object reply;

    @Override
    public void exec(final String src_s, Object reply) {
        try {
            // This local src shadows the field, and the exit callbacks below use the local.
            JSONObject src = new JSONObject(src_s);
            this.src = src;
            this.reply = reply;

            Activity act = UP.act;
            String method = src.getString("method");
            debug.out("vivo exec2=" + src_s);
            // Only "pay" and "exit_game" have branches; any other method returns without
            // answering.
            if ("pay".equals(method)) {
                JSONObject data = src.getJSONObject("data");
                // price is only logged and is not passed to the SDK, but a missing price still
                // throws and fails the request with -2.
                int price = data.getInt("price");
                debug.out("price=" + price);
                // The amount comes from "fee", and "orderId" is used both as the cp order number
                // and as the extra info; a null config or any missing key throws into the catch at
                // the end.
                VivoPayInfo vivoPayInfo = new VivoPayInfo
                        .Builder().setAppId(config.getString("appid"))
                        .setCpOrderNo(data.getString("orderId"))
                        .setExtInfo(data.getString("orderId"))
                        .setNotifyUrl(data.getString("notify"))
                        .setOrderAmount(data.getInt("fee") + "")
                        .setProductDesc(data.getString("item_desc"))
                        .setProductName(data.getString("item_name"))
                        .setVivoSignature(data.getString("signature"))
                        .setExtUid(data.optString("uid", ""))
                        .build();
                VivoPayCallback mVivoPayCallback = new VivoPayCallback() {
                    @Override
                    public void onVivoPayResult(int vivoSignMd5VerifyResult, final OrderResultInfo orderResultInfo) {
                        try {
                            debug.out("onVivoPayResult: " + orderResultInfo.getTransNo());
                            JSONObject ret = new JSONObject(src_s);
                            ret.getString("method");
                            ret.put("method", "pay_result");

                            JSONObject vivo = new JSONObject();
                            vivo.put("trans", orderResultInfo.getTransNo());
                            vivo.put("orderresultinfo", orderResultInfo);
                            ret.put("vivo_ret", vivo);

                            // A result of 0 goes to the server check, -100 goes to a signed query,
                            // and any other code answers -2 with the SDK's transaction details
                            // attached.
                            if (vivoSignMd5VerifyResult == 0) {
                                checkorder(orderResultInfo, reply, src_s);
                            } else if (vivoSignMd5VerifyResult == -100) {
                                queryorder(orderResultInfo, reply, src_s);
                            } else {
                                ret.put("ret", -2);
                                service_callback.callback(reply, ret.toString(), -2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };


                // The SDK shows the payment on the current activity, and the result comes back
                // through mVivoPayCallback.
                VivoUnionSDK.payV2(act, vivoPayInfo, mVivoPayCallback);
            } else if ("exit_game".equals(method)) {
                //退出游戏
                VivoUnionSDK.exit(act, new VivoExitCallback() {
                    @Override
                    public void onExitConfirm() {
                        try {
                            //退出应用
                            src.put("ret", 0);
                            // The caller is answered before the activity finishes and the process
                            // is killed.
                            service_callback.callback(reply, src.toString(), 0);
                            UP.act.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onExitCancel() {
                        try {
                            // On cancel the caller gets -2 and the game keeps running.
                            src.put("ret", -2);
                            service_callback.callback(reply, src.toString(), -2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                // Only "pay" is renamed to pay_result, so other methods keep their own name with
                // ret -2. If src_s is not JSON or has no "method", nothing is sent.
                JSONObject ret = new JSONObject(src_s);
                String method = ret.getString("method");
                if ("pay".equals(method)) {
                    ret.put("method", "pay_result");
                }
                ret.put("ret", -2);
                ret.put("error", e.toString());
                service_callback.callback(reply, ret.toString(), -2);
            } catch (Exception ee) {

            }
        }
    }

    @Override
    public void onActivityResult(String src, Object msg) {

    }

    @Override
    public void onDestroy(String s, Object msg) {
        try {
            setup_ok = 0;
            // Clearing the flag makes the next onResume run init again.
            service.config.put("vivo_init", setup_ok);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(String s, Object msg) {

    }

    @Override
    public void onResume(String s, Object msg) {
        // Init is retried only while an activity exists.
        if (setup_ok == 0 && UP.act != null) {
            init();
        }
    }


    /**
     * Handler that only logs the order; the handler init registers is a separate anonymous one.
     */
    OrderResultEventHandler orderResultEventHandler = new OrderResultEventHandler() {
        @Override
        public void process(OrderResultInfo orderResultInfo) {
            debug.out("process: " + orderResultInfo.toString());
        }
    };
    public VivoPlugin() {
        // Init runs at construction; if it fails, setup_ok stays 0 and onResume retries it.
        this.init();
    }

}
