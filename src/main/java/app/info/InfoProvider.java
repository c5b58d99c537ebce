package app.info;

import app.messaging.d_2;

import bg.c_2;

import ih.c0_2;

import tc.a_2;

import java.util.List;

public class InfoProvider implements c_2 {
    @Override
    public String a() {
        List<a_2> entries = c0_2.b().g().h();
        return c0_2.c().c().b(entries);
    }

    @Override
    public String b() {
        // Returns null rather than throwing when l() yields no conversation.
        d_2 conversation = c0_2.b().l();
        return conversation != null ? conversation.c : null;
    }
}
