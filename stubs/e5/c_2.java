/*
 * Stand-in for the Play age-signals client, which only the store on a device answers. The code
 * names it e5.* (obfuscated); the names are kept as they are.
 */
package e5;

import android.content.Context;

public class c_2 {
    public static b_2 a(Context context) {
        return new b_2();
    }
}
