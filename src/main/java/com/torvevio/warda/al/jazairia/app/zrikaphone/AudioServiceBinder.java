package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Carries a bound service to its clients in the same process. The reference is weak, so a
 * client holding the binder doesn't keep a destroyed service alive.
 */
class AudioServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
