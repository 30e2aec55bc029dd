/*
 * Declares one component for g_2, built by b from the container, and an h_2.b entry "fire-cls"
 * with "18.2.3".
 */
package com.google.firebase.crashlytics;

import f5.c_2;

import j5.d_2;
import j5.e_2;
import j5.i_2;
import j5.q_2;

import java.util.Arrays;
import java.util.List;

import k5.g_2;

import n6.h_2;

public class CrashlyticsRegistrar implements i_2
{
    /**
     * Gets c_2 and h6.e_2 through container.a, and l5.a_2 and h5.a_2 through container.e, matching
     * the q_2.i and q_2.a entries declared for them.
     */
    public final g_2 b(final e_2 container) {
        return g_2.b(container.a(c_2.class), container.a(h6.e_2.class), container.e(l5.a_2.class), container.e(h5.a_2.class));
    }

    @Override
    public List<d_2<?>> getComponents() {
        return Arrays.asList(new d_2[] { d_2.c(g_2.class).b(q_2.i(c_2.class)).b(q_2.i(h6.e_2.class)).b(q_2.a(l5.a_2.class)).b(q_2.a(h5.a_2.class)).e(container -> this.b(container)).d().c(), h_2.b("fire-cls", "18.2.3") });
    }
}
