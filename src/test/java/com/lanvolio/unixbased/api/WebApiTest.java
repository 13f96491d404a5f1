/*
 * Checks how WebApi calls set a CloudConnectInfo's success flag and result code. Two tests point
 * ServerConfig.apiBaseUrl at a local HttpServer that gives the same body to every request. The
 * others point it at CloudServer. ServerConfig fields are static, so each test sets the URLs it
 * needs before calling WebApi, and tearDown stops both kinds of server after every test.
 */
package com.lanvolio.unixbased.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.stubs.CloudServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    /**
     * Set only by replyWith, so it stays null in tests that use CloudServer, which is why tearDown
     * checks it.
     */
    private HttpServer odd;

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        if (odd != null) odd.stop(0);
        CloudServer.stop();
    }

    /** A server whose every reply is the given body with status 200. */
    private void replyWith(String body) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back from getAddress
        // when the base URL is built.
        odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        odd.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty string is sent with no
            // content; any other value is the exact byte count, e.g. "[0]" gives 3.
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
            ex.close();
        });
        odd.start();
        // Ends in "/API/" so the paths WebApi appends all reach the root context registered above.
        ServerConfig.apiBaseUrl = "http://127.0.0.1:" + odd.getAddress().getPort() + "/API/";
    }

    private CloudConnectInfo account() {
        CloudConnectInfo account = new CloudConnectInfo("demo", "pw");
        account.connectToken = "token";
        account.userName = "Name";
        account.phone = "010";
        return account;
    }

    @Test
    public void aReplyThatIsNotAnObjectFailsTheCall() throws Exception {
        // A JSON array rather than an object: changeProfile must return false and leave success
        // false.
        replyWith("[0]");
        CloudConnectInfo account = account();
        assertFalse(WebApi.changeProfile(account));
        assertFalse(account.success);
    }

    @Test
    public void anEmptyReplyFailsTheCall() throws Exception {
        replyWith("");
        CloudConnectInfo account = account();
        assertFalse(WebApi.withdraw(account));
        assertFalse(account.success);
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        // start(0) returns the base URL of the running CloudServer, which WebApi then uses.
        ServerConfig.apiBaseUrl = CloudServer.start(0);
        CloudConnectInfo account = new CloudConnectInfo("demo", "Demo1234!");
        account.encodePassword();
        WebApi.logIn(account, "");
        assertTrue(account.success);

        WebApi.logOut(account);
        assertTrue(account.success);
        // logOut itself reports success, but afterwards a call that needs the session fails with
        // result code 1009.
        WebApi.getProfile(account);
        assertFalse(account.success);
        assertEquals(1009, account.resultCode);
    }

    @Test
    public void theLogUploadReachesTheServer() throws Exception {
        ServerConfig.apiBaseUrl = CloudServer.start(0);
        ServerConfig.logUploadUrl = CloudServer.getLogUploadUrl();
        assertTrue(WebApi.sendLogText("header\nlogcat lines"));
        assertEquals(1, CloudServer.get().getUploadedLogs().size());
        // Only the end of the upload is fixed: a newline followed by the log text, so anything the
        // upload puts in front is allowed.
        assertTrue(CloudServer.get().getUploadedLogs().get(0).endsWith("\nheader\nlogcat lines"));
    }
}
