package c.p;

import android.content.Context;

/**
 * Stand-in for an entry point of an obfuscated outside library that Match3Application calls
 * from attachBaseContext. The library is not part of this build; the stand-in does nothing.
 */
public class a_2 {
    public static void k(Context context) {
    }
}
