/*
 * Shared helpers for the Robolectric tests. setMeta edits the app's manifest meta-data in place,
 * so code that reads it later sees the test server URLs. useServers starts the shared platform
 * server and points the social and payment URLs at it. waitFor runs the main looper until a
 * condition holds. Settings must be put in place before the code under test reads them.
 */
package com.welvinor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.welvinor.stubs.PlatformServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared test set-up: the stand-in servers behind the app's server settings, and waiting. */
public final class TestEnv {
    private TestEnv() {}

    /** Puts a manifest meta-data setting, as a host would give it. */
    public static void setMeta(String key, String value) {
        Context ctx = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(ctx.getPackageManager())
                .getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData;
        meta.putString(key, value);
    }

    /** Starts the platform and payment stand-in server (once) and points the settings at it. */
    public static PlatformServer useServers() {
        PlatformServer server = PlatformServer.startShared();
        setMeta("com.welvinor.slauncher.social_url", server.socialUrl());
        setMeta("com.welvinor.slauncher.payment_url", server.paymentUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is checked before each idle; the 10 ms sleep gives background threads, such
        // as HTTP requests, time to finish and post their callbacks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs callbacks posted just as the condition turned true, so waitFor(() ->
        // true) simply drains the looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
