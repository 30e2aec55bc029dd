/*
 * Declares one component for h6.e_2 whose factory builds an h6.d_2 from the container's c_2 and
 * from container.c lookups of n6.i_2 and f_2, plus an h_2.b entry "fire-installations" with
 * "17.0.0".
 */
package com.google.firebase.installations;

import androidx.annotation.Keep;

import f5.c_2;

import f6.f_2;

import h6.d_2;
import h6.e_2;

import j5.i_2;
import j5.q_2;

import java.util.Arrays;
import java.util.List;

import n6.h_2;

@Keep
public class FirebaseInstallationsRegistrar implements i_2
{
    @Override
    public List<j5.d_2<?>> getComponents() {
        // j5.d_2 is written in full because the short name d_2 is imported from h6 for the
        // factory's result.
        return Arrays.asList(new j5.d_2[] { j5.d_2.c(e_2.class).b(q_2.i(c_2.class)).b(q_2.h(f_2.class)).b(q_2.h(n6.i_2.class)).e(container -> new d_2(container.a(c_2.class), container.c(n6.i_2.class), container.c(f_2.class))).c(), h_2.b("fire-installations", "17.0.0") });
    }
}
