/*
 * Stand-in for the head unit vendor's EAS framework SDK (not available here): the
 * setDefaultApp record (type, package), as DefaultMapSwitcher uses it.
 */
package b.b.c.b;

import com.jallatec.eas.framework.sdk.c.e;

public class g extends e {
    public String f1946b;
    public String f1947c;

    public g() {}
}
