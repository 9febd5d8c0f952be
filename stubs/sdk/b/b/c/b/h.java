/*
 * Stand-in for the head unit vendor's EAS framework SDK (not available here): the
 * getDefaultApp record (type in, package out), as DefaultMapSwitcher uses it.
 */
package b.b.c.b;

import com.jallatec.eas.framework.sdk.c.e;

public class h extends e {
    public String f1954b;

    public h() {}

    public static h a(byte[] data) { return read(data, new h()); }
}
