/*
 * Stand-in for the Play age-signals client, which only the store on a device answers. The code
 * names it e5.* (obfuscated); the names are kept as they are.
 */
package e5;

import java.util.Date;

/** A request's result; each getter gives one of its fields. */
public class e {
    private final Integer a;
    private final Integer b;
    private final String d;
    private final Date e;
    private final Integer f;

    public e(Integer a, Integer b, String d, Date e, Integer f) {
        this.a = a;
        this.b = b;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public Integer a() {
        return a;
    }

    public Integer b() {
        return b;
    }

    public String d() {
        return d;
    }

    public Date e() {
        return e;
    }

    public Integer f() {
        return f;
    }
}
