/*
 * Runs Robolectric tests on the app's shared helpers. The string-table tests call
 * Localization.initialize, in some cases after writing override .strings files into the external
 * files directory, then check translate and format. The HTTP tests start a JDK HttpServer on a
 * free loopback port and send a request through HttpClient.request. They read the JSON reply in a
 * JsonParser subclass via JsonWrapper, and each stops its server in finally. The remaining tests
 * check e-mail validation, a failed activity launch, the interrupt flag across AudioReader.stop
 * and PasswordValidator's result codes.
 */
package com.lanvolio.unixbased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.EditText;

import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.net.JsonParser;
import com.lanvolio.unixbased.net.JsonWrapper;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.SelectorList;
import com.lanvolio.unixbased.utils.AudioReader;
import com.lanvolio.unixbased.utils.CommonUtils;
import com.lanvolio.unixbased.utils.DSApplication;
import com.lanvolio.unixbased.utils.PasswordValidator;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The shared helpers: the string table, the web API reply reader, the password and e-mail checks,
 * the launch guard of the activities and the talk recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    /** Loads the string table the way Intro does at start-up. */
    private static Application startStrings() {
        Application app = RuntimeEnvironment.getApplication();
        // The tests that use override files write them before this call, so initialize can see
        // them.
        Localization.initialize(app);
        return app;
    }

    @Test
    public void stringTableLoadsAtStartUpAndMissingKeyFallsBack() {
        Application app = startStrings();

        assertTrue(app instanceof DSApplication);
        assertTrue(Localization.hasStrings());
        assertEquals("OK", Localization.translate("l10n_okay"));
        assertEquals("3 devices were imported.", Localization.format("l10n_succeed_import", 3));
        // A missing key comes back from translate as the key itself, while format on the next line
        // yields an empty string for it.
        assertEquals("l10n_no_such_key", Localization.translate("l10n_no_such_key"));
        assertEquals("", Localization.format("l10n_no_such_key", 1));
    }

    @Test
    public void stringTableHoldsEveryKeyTheCodeUses() throws IOException {
        startStrings();
        Set<String> keys = new TreeSet<>();
        // Captures quoted literals that start with l10n_ and end in a letter or digit, so a
        // literal like "l10n_server_error_", which ends in an underscore, is not collected as a
        // key.
        Pattern literal = Pattern.compile("\"(l10n_[A-Za-z0-9_]*[A-Za-z0-9])\"");
        // The path is relative, so the walk depends on the test running from the module directory.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                Matcher m = literal.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) keys.add(m.group(1));
            }
        }
        // A floor on the count keeps the check from passing when the walk or the pattern finds
        // almost nothing.
        assertTrue(keys.size() > 200);
        List<String> missing = keys.stream()
                .filter(k -> Localization.translate(k).equals(k))
                .collect(Collectors.toList());
        // Comparing the list's text puts the missing keys themselves into the failure message.
        assertEquals("keys missing from res/raw/en", "[]", missing.toString());
    }

    /** Writes a strings file where Localization looks for the ones that override res/raw. */
    private static void writeStrings(String name, String content) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(".");
        // The file name is the locale tag plus .strings, for example fr-CA.strings.
        Files.write(new File(dir, name + ".strings").toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void countryStringsWinOverLanguageStrings() throws IOException {
        // Qualifier fr-rCA gives language fr and country CA; both files define l10n_okay, and the
        // CA file's value is the one expected.
        RuntimeEnvironment.setQualifiers("fr-rCA");
        writeStrings("fr", "\"l10n_okay\" = \"D'accord\";");
        writeStrings("fr-CA", "\"l10n_okay\" = \"Correct\";");
        startStrings();
        assertEquals("Correct", Localization.translate("l10n_okay"));
    }

    @Test
    public void lineWithEmptyValueIsSkipped() throws IOException {
        // The first line has a key and no value; the test expects it to leave the res/raw value OK
        // in place while the following line still overrides l10n_cancel.
        writeStrings("en", "\"l10n_okay\" =\n\"l10n_cancel\" = \"Stop\";");
        startStrings();
        assertEquals("OK", Localization.translate("l10n_okay"));
        assertEquals("Stop", Localization.translate("l10n_cancel"));
    }

    @Test
    public void emailWithLongTopLevelDomainIsValid() {
        // The four-letter top-level domain info is the case under test.
        assertTrue(CommonUtils.isValidEmail("ann@example.info"));
    }

    @Test
    public void failedLaunchLeavesLaterLaunchesAllowed() {
        ExitGuard.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent manual = new Intent(app, Main.class).putExtra("selectedIndex", 6);
        Main main = Robolectric.buildActivity(Main.class, manual).setup().get();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, which is how openAppSettings is made to fail here.
        shadowOf(app).checkActivities(true);
        assertThrows(ActivityNotFoundException.class, main::openAppSettings);
        // Turned off again so that the later start is simply recorded; a recorded intent shows the
        // launch guard did not stay set after the failure.
        shadowOf(app).checkActivities(false);
        main.startActivity(new Intent(main, SelectorList.class));
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void audioStopKeepsTheCallersInterrupt() {
        AudioReader reader = new AudioReader();
        reader.start(8000, 320, new AudioReader.ReaderCallback() {
            @Override
            public void onError(int code) {
            }

            @Override
            public void onData(byte[] recorded, int length) {
            }
        });
        // The flag is set before stop so the test can see whether stop preserves it.
        Thread.currentThread().interrupt();
        reader.stop();
        // Thread.interrupted both reads and clears the flag, so it does not leak into later tests
        // on the same thread.
        assertTrue(Thread.interrupted());
    }

    /**
     * Port 0 lets the OS pick a free port. The request body is read to its end before the reply,
     * which carries a fixed Content-Length equal to the UTF-8 byte count.
     */
    private static HttpServer serve(final String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Sends a request the way WebApi does and reads the reply through JsonWrapper. */
    private static int post(HttpServer server, HttpClient.HttpResult result, final JSONArray[] list) {
        HttpClient.JsonParams reqParams = new HttpClient.JsonParams();
        reqParams.put("connect_token", "t");
        JsonParser<HttpClient.HttpResult> parser = new JsonParser<HttpClient.HttpResult>(result) {
            @Override
            public void parseJson(Object json) throws JSONException {
                JsonWrapper params = new JsonWrapper((JSONObject) json);
                // jsonReplyIsReadThroughJsonWrapper's server sends result as the string "0", so
                // getInt has to accept a numeric string.
                item.resultCode = params.getInt("result");
                item.message = params.getString("result_message");
                list[0] = params.getJSONArray("result_list");
                // No reply in these tests contains resultList; the test expects null here rather
                // than an exception.
                list[1] = params.getJSONArray("resultList");
            }
        };
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/API/GetBaseEvent";
        return HttpClient.request(url, reqParams, null, parser);
    }

    @Test
    public void jsonReplyIsReadThroughJsonWrapper() throws IOException {
        HttpServer server = serve("{\"result\":\"0\",\"result_message\":\"done\","
                + "\"result_list\":[{\"event_filter_code\":1}]}");
        try {
            HttpClient.HttpResult result = new HttpClient.HttpResult();
            JSONArray[] list = new JSONArray[2];
            // request returns the HTTP status, and the caller stores it in the result itself.
            result.statusCode = post(server, result, list);

            assertEquals(200, result.statusCode);
            assertEquals(0, result.resultCode);
            assertEquals("done", result.message);
            assertEquals(1, list[0].length());
            assertNull(list[1]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void serverErrorCodeGetsItsLocalMessage() throws IOException {
        startStrings();
        // A null result_message leaves message null until localizeMessage fills it from
        // l10n_server_error_1009.
        HttpServer server = serve("{\"result\":1009,\"result_message\":null}");
        try {
            HttpClient.HttpResult result = new HttpClient.HttpResult();
            post(server, result, new JSONArray[2]);
            assertEquals(1009, result.resultCode);
            assertNull(result.message);

            result.localizeMessage();
            assertEquals(Localization.translate("l10n_server_error_1009"), result.message);
            // Rules out translate's key-echo fallback, since a missing table entry would start
            // with l10n_.
            assertFalse(result.message.startsWith("l10n_"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void formFieldsAreSentAsAForm() throws IOException {
        final String[] type = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            type[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpClient.UrlEncodedParams reqParams = new HttpClient.UrlEncodedParams();
            reqParams.put("name", "log.txt");
            HttpClient.request("http://127.0.0.1:" + server.getAddress().getPort() + "/", reqParams, null, null);
            // Only the Content-Type header is checked here; no parser is passed.
            assertEquals("application/x-www-form-urlencoded;charset=UTF-8", type[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void passwordCheckCodes() {
        Application app = RuntimeEnvironment.getApplication();
        EditText pw = new EditText(app);
        EditText confirm = new EditText(app);
        PasswordValidator validator = new PasswordValidator(pw, confirm);

        pw.setText("");
        // The four flags are the same in every call, so only the password text varies between
        // cases.
        assertEquals(PasswordValidator.EMPTY, validator.validate(true, false, true, true));
        pw.setText("a1!b");
        // a1!b has a letter, a digit and a symbol but only four characters.
        assertEquals(PasswordValidator.TOO_SHORT, validator.validate(true, false, true, true));
        pw.setText("abcdefgh");
        // Eight characters, all lowercase letters.
        assertEquals(PasswordValidator.MISSING_KIND, validator.validate(true, false, true, true));
        pw.setText("Moon#4562");
        // Differs from the valid case below only in its digits: 4562 holds the ascending run 456
        // where 4602 does not.
        assertEquals(PasswordValidator.SEQUENCE, validator.validate(true, false, true, true));
        pw.setText("Moon#4602");
        assertEquals(PasswordValidator.VALID, validator.validate(true, false, true, true));

        assertTrue(validator.isConfirmEmpty());
        confirm.setText("Moon#4602");
        assertTrue(validator.isMatched());
    }
}
