/*
 * Stand-in for the Play age-signals client, which only the store on a device answers. The code
 * names it e5.* (obfuscated); the names are kept as they are.
 */
package e5;

/** A failed request, with its code. */
public class a_2 extends Exception {
    private final int code;

    public a_2(int code) {
        this.code = code;
    }

    public int d() {
        return code;
    }
}
