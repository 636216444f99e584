package com.galtario.iblib.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtario.StandInApplication;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.Api;
import com.galtario.iblib.api.response.SimpleResponse;
import com.galtario.iblib.api.task.UserLoginTask;
import com.galtario.iblib.chain.LibraryChain;
import com.galtario.stubs.server.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Shared steps of the server job tests: waiting, logging in as the login screen does, and a second device. */
final class ServerJobs {
    static final String ADA = "ada@example.com";
    static final String ADA_PASSWORD = "lantern-harbor-7";

    private ServerJobs() {
    }

    static StubServer server() {
        return StandInApplication.server();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** UserLoginTask as the login form runs it; the answer as its listener gets it. */
    static SimpleResponse login(String email, String password) {
        // A phone has a device name (Settings.Global.DEVICE_NAME), which Robolectric leaves unset.
        android.provider.Settings.Global.putString(Application.getContext().getContentResolver(),
                android.provider.Settings.Global.DEVICE_NAME, "S3 phone");
        Application.initialize();
        AtomicReference<SimpleResponse> answer = new AtomicReference<>();
        boolean[] done = {false};
        new UserLoginTask(email, password, new UserLoginTask.UserLoginListener() {
            @Override
            public void onComplete(SimpleResponse response) {
                answer.set(response);
                done[0] = true;
            }

            @Override
            public void onCancelled() {
                done[0] = true;
            }
        }).execute();
        await("login", () -> done[0]);
        return answer.get();
    }

    /** Logs Ada in and stores the answer as the client does with every envelope. */
    static SimpleResponse loginAda() {
        SimpleResponse r = login(ADA, ADA_PASSWORD);
        assertTrue(r.isSuccess());
        Api.updateFromResponse(r);
        return r;
    }

    /** LibraryChain.load as the login screen runs it, until onValidated. */
    static void loadLibrary(boolean force) {
        boolean[] done = {false};
        new LibraryChain(new LibraryChain.LibraryChainListener() {
            @Override
            public void onUpdated(int newTracks) {
            }

            @Override
            public void onValidated() {
                done[0] = true;
            }

            @Override
            public void onException(com.galtario.iblib.chain.ChainException exception) {
                fail("library load: " + exception);
            }
        }).load(force);
        await("library load", () -> done[0]);
    }

    /** A cell of Ada's library on the stand-in, or null when the row is gone. */
    static com.google.gson.JsonElement serverCell(String table, long id, String column) {
        JsonObject t = server().library(ADA).getAsJsonObject(table);
        return t.has(String.valueOf(id)) ? t.getAsJsonArray(String.valueOf(id)).get(t.getAsJsonObject("map").get(column).getAsInt()) : null;
    }

    /** A call of another device of the same user, straight to the stand-in's JSON API. */
    static JsonObject otherDevice(String mode, JsonObject body) {
        body.addProperty("mode", mode);
        return fetch(new Request.Builder().url(server().baseUrl() + "/s/JSON/" + mode)
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build());
    }

    static JsonObject fetch(Request request) {
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in another device of Ada's and returns a body that speaks for it. */
    static JsonObject otherAdaDevice() {
        JsonObject login = new JsonObject();
        login.addProperty("email_address", ADA);
        login.addProperty("password", ADA_PASSWORD);
        JsonObject user = otherDevice("login", login).getAsJsonObject("user");
        JsonObject body = new JsonObject();
        body.addProperty("user_id", user.get("id").getAsLong());
        body.addProperty("token", user.get("token").getAsString());
        return body;
    }
}
