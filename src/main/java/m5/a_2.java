/*
 * Forwards analytics-style calls to the client v1_2 by passing it a task object through client.b.
 * Calls with no result just submit the task. Calls that return a value also create an l0_2
 * receiver that the task fills, then read it back with a numeric limit (50, 500, 5000 or 10000)
 * and convert it to the expected type. When no usable value comes back, each method uses its own
 * fallback: a locally built id, an empty list, an empty map or 25.
 */
package m5;

import android.os.BaseBundle;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.proto.a1_2;
import app.proto.b1_2;
import app.proto.c1_2;
import app.proto.f1_2;
import app.proto.g1_2;
import app.proto.h1_2;
import app.proto.i1_2;
import app.proto.l0_2;
import app.proto.l1_2;
import app.proto.m1_2;
import app.proto.v1_2;

import y3.h5_2;

public final class a_2 implements h5_2 {
    public final v1_2 a;

    @Override // y3.h5_2
    public final void a(String str) {
        v1_2 client = this.a;
        // getClass() is used only as a null check; a null client throws NullPointerException here,
        // before any task is built.
        client.getClass();
        client.b(new f1_2(client, str, 0));
    }

    @Override // y3.h5_2
    public final long b() {
        v1_2 client = this.a;
        client.getClass();
        l0_2 receiver = new l0_2();
        client.b(new a1_2(client, receiver, 2));
        // l0_2.D converts the reply to Long; a null result triggers the local fallback below.
        Long l = (Long) l0_2.D(receiver.f(500L), Long.class);
        if (l == null) {
            // Fall back to a locally generated id
            long nanoTime = System.nanoTime();
            client.b.getClass();
            // The seed mixes wall-clock time with nanoTime, so two calls within the same
            // millisecond still get different seeds.
            long currentTimeMillis = System.currentTimeMillis() ^ nanoTime;
            // The counter is incremented before use; the first fallback adds 1 to the random
            // value, the second adds 2, and so on, and the count is kept on the client across
            // calls.
            client.f++;
            l = Long.valueOf(new Random(currentTimeMillis).nextLong() + client.f);
        }
        return l.longValue();
    }

    @Override // y3.h5_2
    public final void c(String str, String str2, Bundle bundle) {
        v1_2 client = this.a;
        client.getClass();
        client.b(new b1_2(client, str, str2, bundle));
    }

    @Override // y3.h5_2
    public final List d(String str, String str2) {
        v1_2 client = this.a;
        client.getClass();
        l0_2 receiver = new l0_2();
        client.b(new c1_2(client, str, str2, receiver));
        List list = (List) l0_2.D(receiver.f(5000L), List.class);
        // A missing reply gives an immutable empty list, so callers never get null.
        return list == null ? Collections.emptyList() : list;
    }

    @Override // y3.h5_2
    public final Map e(String str, String str2, boolean z) {
        v1_2 client = this.a;
        client.getClass();
        l0_2 receiver = new l0_2();
        client.b(new i1_2(client, str, str2, z, receiver));
        BaseBundle baseBundle = (BaseBundle) receiver.f(5000L);
        // A null or empty bundle gives an immutable empty map; otherwise the map is sized to the
        // bundle.
        if (baseBundle == null || baseBundle.size() == 0) {
            return Collections.emptyMap();
        }
        // Only Double, Long and String values are kept
        HashMap hashMap = new HashMap(baseBundle.size());
        for (String str3 : baseBundle.keySet()) {
            Object obj = baseBundle.get(str3);
            if (obj instanceof Double) {
                hashMap.put(str3, obj);
            } else if (obj instanceof Long) {
                hashMap.put(str3, obj);
            } else if (obj instanceof String) {
                hashMap.put(str3, obj);
            }
        }
        return hashMap;
    }

    @Override // y3.h5_2
    public final String f() {
        v1_2 client = this.a;
        client.getClass();
        l0_2 receiver = new l0_2();
        client.b(new h1_2(client, receiver, 0));
        // This read uses a limit of 50, lower than the 500 used by the other string getters.
        return receiver.h(50L);
    }

    @Override // y3.h5_2
    public final String g() {
        v1_2 client = this.a;
        client.getClass();
        l0_2 receiver = new l0_2();
        client.b(new h1_2(client, receiver, 1));
        return receiver.h(500L);
    }

    @Override // y3.h5_2
    public final void h(String str) {
        v1_2 client = this.a;
        client.getClass();
        client.b(new a1_2(client, str, 1));
    }

    @Override // y3.h5_2
    public final String i() {
        v1_2 client = this.a;
        client.getClass();
        l0_2 receiver = new l0_2();
        client.b(new g1_2(client, receiver, 1));
        return receiver.h(500L);
    }

    @Override // y3.h5_2
    public final String j() {
        v1_2 client = this.a;
        client.getClass();
        l0_2 receiver = new l0_2();
        client.b(new g1_2(client, receiver, 0));
        return receiver.h(500L);
    }

    @Override // y3.h5_2
    public final int k(String str) {
        v1_2 client = this.a;
        client.getClass();
        l0_2 receiver = new l0_2();
        client.b(new l1_2(client, str, receiver));
        // This call allows the largest limit in the class, 10000; with no Integer reply, 25 is
        // returned.
        Integer num = (Integer) l0_2.D(receiver.f(10000L), Integer.class);
        return num == null ? 25 : num.intValue();
    }

    @Override // y3.h5_2
    public final void l(Bundle bundle) {
        v1_2 client = this.a;
        client.getClass();
        client.b(new a1_2(client, bundle, 0));
    }

    @Override // y3.h5_2
    public final void m(String str, String str2, Bundle bundle) {
        v1_2 client = this.a;
        client.getClass();
        client.b(new m1_2(client, str, str2, bundle));
    }

    public a_2(v1_2 client) {
        this.a = client;
    }
}
