package com.google.android.gms.internal.auth;

import R.Strings;

final class zzdy extends zzeb {
    private final int zzc;

    public zzdy(byte[] bytes, int i, int length) {
        super(bytes);
        zzee.zzi(0, length, bytes.length);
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
        return this.zza[i];
    }

    @Override
    public final byte zzb(int i) {
        // There is no explicit bounds check here. Only the array's own check applies.
        return this.zza[i];
    }

    @Override
    public final int zzc() {
        return 0;
    }

    @Override
    public final int zzd() {
        return this.zzc;
    }
}
