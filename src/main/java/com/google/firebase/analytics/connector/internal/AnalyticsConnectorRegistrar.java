/*
 * Returns this library's component list: an entry for a_2 that lists c_2, Context and e6.d_2 and
 * builds its value by passing the container's instances of those three to b_2.c, plus an h_2.b
 * entry named "fire-analytics" with "19.0.2".
 */
package com.google.firebase.analytics.connector.internal;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Keep;

import f5.c_2;

import h5.a_2;
import h5.b_2;

import j5.d_2;
import j5.i_2;
import j5.q_2;

import java.util.Arrays;
import java.util.List;

import n6.h_2;

@Keep
public class AnalyticsConnectorRegistrar implements i_2
{
    @Override
    @SuppressLint({ "MissingPermission" })
    @Keep
    public List<d_2<?>> getComponents() {
        return Arrays.asList(new d_2[] { d_2.c(a_2.class).b(q_2.i(c_2.class)).b(q_2.i(Context.class)).b(q_2.i(e6.d_2.class)).e(container -> b_2.c(container.a(c_2.class), container.a(Context.class), container.a(e6.d_2.class))).d().c(), h_2.b("fire-analytics", "19.0.2") });
    }
}
