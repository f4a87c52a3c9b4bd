package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import androidx.b.e_2;

public final class zaj extends e_2<Object, Drawable> {
    /**
     * Passes 10 to the base constructor and adds no other behaviour.
     */
    public zaj() {
        super(10);
    }
}
