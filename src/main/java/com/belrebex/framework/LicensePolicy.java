/*
 * Turns licensing server responses into cached limits and decides from them whether access is
 * allowed. processServerResponse updates the retry counter, sets the validity, retry deadline and
 * retry limit through the three setters, records the response code and time, and commits the
 * preferences. allowAccess reads only the in-memory fields. The preferences field must be set
 * before any of these calls, and the setters write preferences without committing.
 */
package com.belrebex.framework;

import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.util.URIQueryDecoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

// License Verification Library policy which stores its state in obfuscated preferences
public final class LicensePolicy implements Policy {
    public PreferenceObfuscator preferences;

    public long retryCount;
    public long retryUntil;
    public long maxRetries;
    public long validityTimestamp;

    public long lastResponseTime;
    public int lastResponseCode;

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        // Any code other than 2584 resets the counter, so after any other response a run of
        // retries counts up from 1 again.
        if (response != 2584) {
            // Reset retry count on any response other than a retry
            retryCount = 0;
            preferences.putString("a23", Long.toString(0));
        } else {
            retryCount++;
            preferences.putString("a23", Long.toString(retryCount));
        }

        if (response == 21047) {
            // Licensed
            Map<String, String> extras = new HashMap<>();
            try {
                // When extra cannot be parsed, extras stays empty, so VT is null and
                // setValidityTimestamp falls back to one minute from now.
                URIQueryDecoder.DecodeQuery(new URI("?" + rawData.extra), extras);
            } catch (URISyntaxException e) {
                // Malformed response from server
            }

            lastResponseCode = response;
            setValidityTimestamp(extras.get("VT"));
            // The retry deadline is four weeks out: 4*7*24*60*60*1000 = 2,419,200,000 ms after
            // now.
            setRetryUntil(Long.valueOf(System.currentTimeMillis() + (long)4 * 7 * 24 * 60 * 60 * 1000).toString());
            setMaxRetries("30");
        } else if (response == 8119) {
            // Not licensed: clear the stored limits
            setValidityTimestamp("0");
            // A zero retryUntil makes allowAccess deny retry responses, since any current time is
            // more than two weeks after time 0.
            setRetryUntil("0");
            setMaxRetries("0");
        }

        // Codes other than 21047 and 8119 leave the validity, retry deadline and limit as they
        // were.
        lastResponseTime = System.currentTimeMillis();
        lastResponseCode = response;
        preferences.putString("a26", Integer.toString(response));
        preferences.commit();
    }

    @Override
    public boolean allowAccess() {
        long ts = System.currentTimeMillis();
        // A fresh instance has lastResponseCode 0, which matches neither branch, so access is
        // denied until a response is processed.
        if (lastResponseCode == 21047) {
            // Check if the licensed response occurred within the validity timeout.
            if (ts <= validityTimestamp) {
                return true;
            }
        } else if (lastResponseCode == 2584) {
            // All three must hold: less than 60 s since the last response, at most two weeks
            // (1,209,600,000 ms) past retryUntil, and either not yet past retryUntil or retryCount
            // within maxRetries. Example: after a licensed response set 30, a retry five weeks
            // later is allowed only while retryCount is 30 or less.
            if((ts < (lastResponseTime + 60000)) && (ts <= retryUntil + 2 * 7 * 24 * 60 * 60 * 1000) && (ts <= retryUntil || retryCount <= maxRetries)) {
                return true;
            }
        }
        return false;
    }

    public void setValidityTimestamp(String validityTimestamp) {
        Long lValidityTimestamp;
        try {
            lValidityTimestamp = Long.parseLong(validityTimestamp);
        } catch (NumberFormatException e) {
            // No response or not parsable, expire in 1 minute.
            validityTimestamp = Long.toString(lValidityTimestamp = System.currentTimeMillis() + 60 * 1000);
        }
        this.validityTimestamp = lValidityTimestamp;
        preferences.putString("a27", validityTimestamp);
    }

    public void setRetryUntil(String retryUntil) {
        Long lRetryTimestamp;
        try {
            lRetryTimestamp = Long.parseLong(retryUntil);
        } catch (NumberFormatException e) {
            retryUntil = Long.toString(lRetryTimestamp = 0L);
        }
        this.retryUntil = lRetryTimestamp;
        preferences.putString("a25", retryUntil);
    }

    public void setMaxRetries(String maxRetries) {
        long lMaxRetries;
        try {
            lMaxRetries = Long.parseLong(maxRetries);
        } catch (NumberFormatException e) {
            // No response or not parsable
            maxRetries = Long.toString(lMaxRetries = 0);
        }
        this.maxRetries = lMaxRetries;
        preferences.putString("a24", maxRetries);
    }
}
