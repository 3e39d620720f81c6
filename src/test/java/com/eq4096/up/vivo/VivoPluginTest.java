/*
 * Tests the plug-in under Robolectric against a local HttpServer, which records each request's
 * path and body and replies from a map keyed by path. The SDK stub's static result codes decide
 * what pay and query answer, and its queue records the completed orders. setUp resets every shared
 * static before each test, because the plug-in and the stubs read them globally. Each test calls
 * exec, or pushes an order, then waits in turn with request(), answer() and completed().
 */
package com.eq4096.up.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.eq4096.up.core.Module;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.sun.net.httpserver.HttpServer;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class VivoPluginTest {
    /**
     * Order o-1 with price 6 and fee 600; one test strips price out to make a faulty request.
     */
    static final String PAY = "{\"method\":\"pay\",\"data\":{\"price\":6,\"fee\":600,\"orderId\":\"o-1\","
            + "\"notify\":\"http://127.0.0.1/notify\",\"item_desc\":\"60 gems\",\"item_name\":\"gems\","
            + "\"signature\":\"sig\"}}";

    HttpServer server;
    /** The server's reply for each path; each request it gets is put in requests. */
    final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Each entry is {path, body}; the server thread adds it and request() takes it.
     */
    final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    /**
     * Each entry is {answer text, ret}, added by reply in the order of the answers.
     */
    final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    final BiConsumer<String, Integer> reply = (answer, ret) -> answers.add(new Object[]{answer, ret});
    Activity act;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then written into api_url; a backlog
        // of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[]{exchange.getRequestURI().getPath(), body});
            // A path with no reply set gives null here and the handler throws, so a test must set
            // a reply for every path the plug-in posts to.
            byte[] out = replies.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, so non-ASCII replies are framed correctly.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        UP.act = act;
        UP.app = (Application) act.getApplicationContext();
        // A new config each time, so vivo_init and other keys can't leak from one test into the
        // next.
        service.config = new JSONObject()
                .put("api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .put("vivo_params", "{\"appid\":\"app-1\",\"cpid\":\"cp-1\"}");
        // The SDK answers unpaid (pay -1, query 3) unless a test sets these codes.
        VivoUnionSDK.payResultCode = -1;
        VivoUnionSDK.queryResultCode = 3;
        VivoUnionSDK.orderResultEventHandler = null;
        VivoUnionSDK.completedOrders.clear();
        // A plain Module replaces any recording one that an earlier test installed.
        Module.pthis = new Module();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Waits up to 10 seconds for the next request and returns its body with its path added under
     * "path"; fails if none came.
     */
    JSONObject request() throws Exception {
        String[] r = requests.poll(10, TimeUnit.SECONDS);
        assertTrue("no request reached the server", r != null);
        return new JSONObject(r[1]).put("path", r[0]);
    }

    /**
     * Passes only if the reply's ret and the "ret" inside the answer JSON both equal ret;
     * answer(-7), for example, needs -7 in both.
     */
    JSONObject answer(int ret) throws Exception {
        Object[] a = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", a != null);
        assertEquals(ret, a[1]);
        JSONObject json = new JSONObject((String) a[0]);
        assertEquals(ret, json.getInt("ret"));
        return json;
    }

    /** Waits for the next order that the plug-in completes with the SDK; null if none comes. */
    OrderResultInfo completed(int seconds) throws Exception {
        // poll gives null on timeout, so checks that expect nothing wait the whole time; the tests
        // pass 1 second there.
        return VivoUnionSDK.completedOrders.poll(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void infoNamesThePluginAndWhatItSupports() throws Exception {
        JSONObject info = new JSONObject(new VivoPlugin().getInfo());
        assertEquals("VIVO", info.getString("name"));
        assertEquals("4.2.4", info.getString("version"));
        // Compares the text, so the order of the entries in support matters.
        assertEquals(new JSONArray("[\"exit_game\",\"login\",\"register\",\"pay\"]").toString(),
                info.getJSONArray("support").toString());
    }

    @Test
    public void initRunsOnlyWithVivoParamsAndAgainOnResumeAfterDestroy() throws Exception {
        VivoPlugin plugin = new VivoPlugin();
        assertEquals(1, service.config.getInt("vivo_init"));
        assertEquals("cp-1", plugin.config.getString("cpid"));
        assertTrue(VivoUnionSDK.orderResultEventHandler != null);

        // Destroy sets vivo_init to 0 and resume sets it back to 1, so the SDK is set up again.
        plugin.onDestroy("", null);
        assertEquals(0, service.config.getInt("vivo_init"));
        plugin.onResume("", null);
        assertEquals(1, service.config.getInt("vivo_init"));

        // The flag and the handler are cleared first, so the two asserts show that a plug-in
        // without vivo_params sets up nothing.
        service.config.remove("vivo_params");
        service.config.remove("vivo_init");
        VivoUnionSDK.orderResultEventHandler = null;
        new VivoPlugin();
        assertFalse(service.config.has("vivo_init"));
        assertNull(VivoUnionSDK.orderResultEventHandler);
    }

    @Test
    public void paidOrderIsCheckedWithTheServerAndCompleted() throws Exception {
        // A paid result must lead to a checkorder post that carries the order and the host config,
        // then a pay_result answer with ret 0, and then completion of o-1.
        VivoUnionSDK.payResultCode = 0;
        replies.put("/VIVO/checkorder", "{\"ret\":0}");
        new VivoPlugin().exec(PAY, reply);

        JSONObject sent = request();
        assertEquals("/VIVO/checkorder", sent.getString("path"));
        assertEquals("checkorder", sent.getString("op"));
        assertEquals("o-1", sent.getString("order"));
        assertEquals("app-1", new JSONObject(sent.getJSONObject("config").getString("vivo_params")).getString("appid"));
        JSONObject answer = answer(0);
        assertEquals("pay_result", answer.getString("method"));
        assertTrue(answer.getJSONObject("vivo_ret").has("trans"));
        assertEquals("o-1", completed(10).getCpOrderNumber());
    }

    @Test
    public void serverRefusalIsAnsweredAsItIsAndCompletesNothing() throws Exception {
        VivoUnionSDK.payResultCode = 0;
        // The server's ret, -7, is passed on as it stands; a reply that isn't JSON gives -2
        // instead.
        replies.put("/VIVO/checkorder", "{\"ret\":-7}");
        new VivoPlugin().exec(PAY, reply);
        assertEquals("pay_result", answer(-7).getString("method"));
        assertNull(completed(1));

        replies.put("/VIVO/checkorder", "not json");
        new VivoPlugin().exec(PAY, reply);
        assertEquals("pay_result", answer(-2).getString("method"));
        assertNull(completed(1));
    }

    @Test
    public void unpaidOrFaultyPayAnswersMinusTwoAtOnce() throws Exception {
        VivoPlugin plugin = new VivoPlugin();
        // payResultCode is still -1 from setUp, so the SDK answers unpaid.
        plugin.exec(PAY, reply);
        assertEquals("pay_result", answer(-2).getString("method"));

        plugin.exec(PAY.replace("\"price\":6,", ""), reply);
        JSONObject answer = answer(-2);
        assertEquals("pay_result", answer.getString("method"));
        assertTrue(answer.getString("error").contains("price"));
        // Covers both calls: neither the unpaid pay nor the one missing its price posted anything.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void payCodeMinus100GoesThroughQueryOrder() throws Exception {
        // Code -100 makes the plug-in fetch the order data (getorderdata with vivotrans) and then
        // check the order, giving ret 0 here because the SDK query answers 0.
        VivoUnionSDK.payResultCode = -100;
        VivoUnionSDK.queryResultCode = 0;
        replies.put("/VIVO/getorderdata", "{\"ret\":0,\"data\":{\"signature\":\"s\",\"fee\":600}}");
        replies.put("/VIVO/checkorder", "{\"ret\":0}");
        VivoPlugin plugin = new VivoPlugin();
        plugin.exec(PAY, reply);

        JSONObject query = request();
        assertEquals("getorderdata", query.getString("op"));
        assertEquals("o-1", query.getString("order"));
        assertTrue(query.has("vivotrans"));
        assertEquals("o-1", request().getString("order"));
        assertEquals("pay_result", answer(0).getString("method"));
        assertEquals("o-1", completed(10).getCpOrderNumber());

        // With the query answering 3 (unpaid) the result is -2 and nothing is completed.
        VivoUnionSDK.queryResultCode = 3;
        plugin.exec(PAY, reply);
        assertEquals("pay_result", answer(-2).getString("method"));
        assertNull(completed(1));

        // A getorderdata refusal passes its ret, -5, on; a reply that isn't JSON gives -2.
        replies.put("/VIVO/getorderdata", "{\"ret\":-5}");
        plugin.exec(PAY, reply);
        assertEquals("pay_result", answer(-5).getString("method"));
        replies.put("/VIVO/getorderdata", "not json");
        plugin.exec(PAY, reply);
        assertEquals("pay_result", answer(-2).getString("method"));
    }

    @Test
    public void exitConfirmFinishesAndCancelAnswersMinusTwo() throws Exception {
        VivoPlugin plugin = new VivoPlugin();
        plugin.exec("{\"method\":\"exit_game\"}", reply);
        // exit_game answers nothing until a button in the SDK's dialog is clicked.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(-2);
        // Cancel answers -2 and leaves the activity running.
        assertFalse(act.isFinishing());

        plugin.exec("{\"method\":\"exit_game\"}", reply);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exit_game", answer(0).getString("method"));
        assertTrue(act.isFinishing());
        // Confirm answers with ret 0, finishes the activity and kills the process; the shadow only
        // records the kill.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pushedOrderIsQueriedCheckedAndHandedToTheModule() throws Exception {
        BlockingQueue<String> actions = new LinkedBlockingQueue<>();
        Module.pthis = new Module() {
            @Override
            public void execute(Application app, String json, Object reply) {
                actions.add(json);
            }
        };
        VivoUnionSDK.queryResultCode = 0;
        replies.put("/VIVO/getorderdata", "{\"ret\":0,\"data\":{\"signature\":\"s\",\"fee\":600}}");
        replies.put("/VIVO/checkorder", "{\"ret\":0,\"order\":{\"action\":\"buy_gems\",\"id\":\"o-2\"}}");
        new VivoPlugin();
        // Calls the handler that the constructor registered, as the SDK does for an order pushed
        // with o-2 and t-2.
        VivoUnionSDK.orderResultEventHandler.process(new OrderResultInfo("o-2", "t-2"));

        // A pushed order goes through getorderdata, with vivotrans set to its transNo, and then
        // through checkorder.
        JSONObject query = request();
        assertEquals("/VIVO/getorderdata", query.getString("path"));
        assertEquals("t-2", query.getString("vivotrans"));
        assertEquals("checkorder", request().getString("op"));
        String json = actions.poll(10, TimeUnit.SECONDS);
        assertTrue("no module action", json != null);
        JSONObject action = new JSONObject(json);
        assertEquals("pay_result", action.getString("method"));
        assertEquals(0, action.getInt("ret"));
        // The module gets pay_result with ret 0, and the action and the order from the checkorder
        // reply.
        assertEquals("buy_gems", action.getString("action"));
        assertEquals("o-2", action.getJSONObject("data").getString("id"));
        assertEquals("t-2", completed(10).getTransNo());
        // The pushed order reaches the module only; nothing goes to reply.
        assertTrue(answers.isEmpty());
    }
}
