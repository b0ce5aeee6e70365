package com.belrebex.framework.downloader;

import com.belrebex.framework.FeralGameActivity;

/**
 * Base of the expansion-file downloader: the licence data its checks are made with. Its subclass
 * works through the activity it is given, so nothing more is needed here.
 */
public abstract class GoogleDownloaderService
{
    // The 20-byte salt of the policy's obfuscator.
    public static final byte[] SALT = FeralGameActivity.KEY_BYTES;

    // The game's licensing public key, the one Tropico3Activity.getLicenseKey returns.
    public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmjHoGDd94B5X9BkNJMNNQI7jxxM4LHnxjAcWkIFU1a9DByJGhEKSKUK+ktfk0e7XJpJBoZG76H+i02JMP2yyYqrSvKQPnil0wAFiLct3adlIIBqnhNaHweca7cF4GL1hBISpHvYeAqAyTJLcPrq9wOIRDrtzUf0DxoZZPtyIfVS1a/l21m+d3eqrqPA5REC+GfcUAvcsl9Ltwqpn4WTPDSvhA6Qc2D5PsAwYIkvNZNiuaHI/Jd8raCz7OkWUlfiX4UAT6XnhdRstm0ejXhHqpBYQlfbIDyUAp5RODkfyF8wLFRtKYiOzJgIrpVA4pnUJxJdgeMMAqaJvF99vK2XhcQIDAQAB";
}
