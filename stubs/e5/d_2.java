/*
 * Stand-in for the Play age-signals client, which only the store on a device answers. The code
 * names it e5.* (obfuscated); the names are kept as they are.
 */
package e5;

/** A request, made by its builder: d_2.a().a(). */
public class d_2 {
    public static a a() {
        return new a();
    }

    public static class a {
        public d_2 a() {
            return new d_2();
        }
    }
}
