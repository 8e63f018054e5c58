/*
 * Stand-in for gomobile's Java runtime (go.Seq), which tormerel.Tormerel calls. There is no native
 * library to load here (the tormerel stand-in is a Robolectric shadow, standin.ShadowTormerel), so
 * touch() loads nothing; the reference calls keep count of the Java proxies of Go objects.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {

    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Proxy> proxies = new HashMap<>();
    private static final Map<Integer, Integer> refCounts = new HashMap<>();

    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        proxies.put(refnum, proxy);
        incGoRef(refnum, proxy);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        Integer count = refCounts.get(refnum);
        refCounts.put(refnum, count == null ? 1 : count + 1);
    }
}
