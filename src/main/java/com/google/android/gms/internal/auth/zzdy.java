/*
 * A read view over the window of the inherited byte array zza that starts at offset zzb and spans
 * zzc bytes. The constructor checks the window against the array length before storing it. zza(i)
 * bounds-checks i against the window, while zzb(i) reads without a check.
 */
package com.google.android.gms.internal.auth;

import R.Strings;

final class zzdy extends zzeb {
    private final int zzb;
    private final int zzc;

    public zzdy(byte[] bytes, int i, int length) {
        super(bytes);
        zzee.zzi(i, i + length, bytes.length);
        this.zzb = i;
        this.zzc = length;
    }

    @Override
    public final byte zza(int i) {
        int length = this.zzc;
        // Negative when i lies outside [0, length).
        if (((length - (i + 1)) | i) < 0) {
            if (i < 0) {
                throw new ArrayIndexOutOfBoundsException(Strings.appendInt(i, "Index < 0: "));
            }
            throw new ArrayIndexOutOfBoundsException(Strings.appendInts("Index > length: ", i, length, ", "));
        }
        return this.zza[this.zzb + i];
    }

    @Override
    public final byte zzb(int i) {
        // There is no bounds check; callers must keep i in [0, zzc).
        return this.zza[this.zzb + i];
    }

    @Override
    public final int zzc() {
        return this.zzb;
    }

    @Override
    public final int zzd() {
        return this.zzc;
    }
}
