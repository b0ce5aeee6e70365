/*
 * A List of Boolean backed by a primitive boolean array zzb, whose first zzc slots hold the
 * elements. Appends write at index zzc and grow the array when it is full. Inserts and removals
 * shift the tail with System.arraycopy. Every mutator calls zza() before changing anything. The
 * static block builds the shared empty instance zza and calls zzb() on it.
 */
package com.google.android.gms.internal.auth;

import R.Strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

final class zzdu extends zzdq implements RandomAccess, zzey, zzgd {
    /**
     * A shared instance built over a zero-length array.
     */
    private static final zzdu zza;
    /**
     * Capacity can exceed size; slots at zzc and beyond are ignored by every read.
     */
    private boolean[] zzb;
    private int zzc;

    static {
        zzdu empty = new zzdu(new boolean[0], 0);
        zza = empty;
        empty.zzb();
    }

    public zzdu() {
        // Starts with capacity 10 and no elements.
        this(new boolean[10], 0);
    }

    private final String zzf(int i) {
        return Strings.appendInts("Index:", i, this.zzc, ", Size:");
    }

    /**
     * Valid indexes are 0 to zzc-1; with size 3, index 3 throws.
     */
    private final void zzg(int i) {
        if (i < 0 || i >= this.zzc) {
            throw new IndexOutOfBoundsException(zzf(i));
        }
    }

    @Override
    public final boolean add(Object obj) {
        // Unboxing a null throws NullPointerException; otherwise this always returns true.
        zze((Boolean) obj);
        return true;
    }

    @Override
    public final boolean addAll(Collection collection) {
        zza();
        zzez.zze(collection);
        // Other collection types go through the superclass, while another zzdu is copied array to
        // array.
        if (!(collection instanceof zzdu)) {
            return super.addAll(collection);
        }
        zzdu other = (zzdu) collection;
        int otherSize = other.zzc;
        // An empty source changes nothing and leaves modCount alone.
        if (otherSize == 0) {
            return false;
        }
        int currentSize = this.zzc;
        // This guards against int overflow: with currentSize at Integer.MAX_VALUE - 5 and
        // otherSize 10, it throws instead of wrapping the size negative.
        if (Integer.MAX_VALUE - currentSize < otherSize) {
            throw new OutOfMemoryError();
        }
        int newSize = currentSize + otherSize;
        boolean[] array = this.zzb;
        // The array grows to exactly newSize, with no spare room.
        if (newSize > array.length) {
            this.zzb = Arrays.copyOf(array, newSize);
        }
        // Only the other list's live elements are copied, and they land just after this list's
        // last element.
        System.arraycopy(other.zzb, 0, this.zzb, this.zzc, other.zzc);
        this.zzc = newSize;
        modCount++;
        return true;
    }

    @Override
    public final boolean contains(Object obj) {
        return indexOf(obj) != -1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof zzdu)) {
            return super.equals(obj);
        }
        zzdu other = (zzdu) obj;
        if (this.zzc != other.zzc) {
            return false;
        }
        boolean[] otherValues = other.zzb;
        // Only live slots are compared, so lists with different capacities but the same elements
        // are equal.
        for (int i = 0; i < this.zzc; i++) {
            if (this.zzb[i] != otherValues[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Object get(int i) {
        zzg(i);
        return this.zzb[i];
    }

    @Override
    public final int hashCode() {
        int i = 1;
        for (int i2 = 0; i2 < this.zzc; i2++) {
            i = (i * 31) + zzez.zza(this.zzb[i2]);
        }
        return i;
    }

    @Override
    public final int indexOf(Object obj) {
        // Anything not a Boolean, including null, returns -1, so contains gives false.
        if (!(obj instanceof Boolean)) {
            return -1;
        }
        boolean booleanValue = (Boolean) obj;
        int size = this.zzc;
        for (int i = 0; i < size; i++) {
            if (this.zzb[i] == booleanValue) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Object remove(int i) {
        zza();
        zzg(i);
        boolean[] array = this.zzb;
        boolean removed = array[i];
        int size = this.zzc;
        // Removing the last element needs no shift. With size 5, removing index 1 moves the 3
        // elements at 2 to 4 down by one.
        if (i < size - 1) {
            System.arraycopy(array, i + 1, array, i, (size - i) - 1);
        }
        this.zzc--;
        modCount++;
        return removed;
    }

    @Override
    public final void removeRange(int i, int i2) {
        zza();
        if (i2 < i) {
            throw new IndexOutOfBoundsException("toIndex < fromIndex");
        }
        boolean[] array = this.zzb;
        // With size 6, removing [1,3) moves the 3 elements from index 3 down to index 1 and leaves
        // size 4.
        System.arraycopy(array, i2, array, i, this.zzc - i2);
        this.zzc -= i2 - i;
        modCount++;
    }

    @Override
    public final Object set(int i, Object obj) {
        // Unboxing comes before zza() and the index check, so a null value throws first. set does
        // not change modCount.
        boolean booleanValue = (Boolean) obj;
        zza();
        zzg(i);
        boolean[] array = this.zzb;
        boolean previous = array[i];
        array[i] = booleanValue;
        return previous;
    }

    @Override
    public final int size() {
        return this.zzc;
    }

    @Override
    public final zzey zzd(int i) {
        // Returns a separate copy with capacity i and the same size; a capacity below the current
        // size is rejected.
        if (i < this.zzc) {
            throw new IllegalArgumentException();
        }
        return new zzdu(Arrays.copyOf(this.zzb, i), this.zzc);
    }

    public final void zze(boolean value) {
        zza();
        int size = this.zzc;
        boolean[] array = this.zzb;
        if (size == array.length) {
            // When the array is full, it is replaced by a larger one from Strings.growCapacity,
            // and the live elements are copied into it.
            boolean[] grown = new boolean[Strings.growCapacity(size, 3, 2, 1)];
            System.arraycopy(array, 0, grown, 0, size);
            this.zzb = grown;
        }
        boolean[] target = this.zzb;
        int index = this.zzc;
        this.zzc = index + 1;
        target[index] = value;
    }

    @Override
    public final void add(int i, Object obj) {
        boolean booleanValue = (Boolean) obj;
        zza();
        // An index equal to zzc is allowed and appends at the end.
        if (i < 0 || i > this.zzc) {
            throw new IndexOutOfBoundsException(zzf(i));
        }
        boolean[] array = this.zzb;
        // When there is spare room, the tail shifts right in place. Otherwise, the head and tail
        // are copied into the grown array with a gap left at i.
        if (this.zzc < array.length) {
            System.arraycopy(array, i, array, i + 1, this.zzc - i);
        } else {
            boolean[] grown = new boolean[Strings.growCapacity(this.zzc, 3, 2, 1)];
            System.arraycopy(array, 0, grown, 0, i);
            System.arraycopy(this.zzb, i, grown, i + 1, this.zzc - i);
            this.zzb = grown;
        }
        this.zzb[i] = booleanValue;
        this.zzc++;
        modCount++;
    }

    /**
     * The given array is used as is, without a copy; size must not exceed its length.
     */
    private zzdu(boolean[] values, int size) {
        this.zzb = values;
        this.zzc = size;
    }
}
