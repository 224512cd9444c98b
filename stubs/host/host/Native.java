/*
 * Stand-in for the native engine jgxcore: the shared record of every call that reaches it. The
 * Shadow* classes beside this file are Robolectric shadows of the jgxcore classes that declare
 * native methods; each keeps its calls here, with their arguments, in order. Some calls come
 * from worker threads, so readers can wait for them.
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Native {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i) {
            return args[i];
        }

        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> sCalls = new ArrayList<Call>();

    public static synchronized void record(String name, Object... args) {
        sCalls.add(new Call(name, args));
        Native.class.notifyAll();
    }

    public static synchronized void clear() {
        sCalls.clear();
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<Call>(sCalls);
    }

    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<Call>();
        for (Call c : sCalls) {
            if (c.name.equals(name)) {
                found.add(c);
            }
        }
        return found;
    }

    /** Waits up to timeoutMs until at least count calls of that name are kept; returns them. */
    public static synchronized List<Call> await(String name, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<Call> found = calls(name);
        while (found.size() < count && System.currentTimeMillis() < end) {
            Native.class.wait(Math.max(1, end - System.currentTimeMillis()));
            found = calls(name);
        }
        return found;
    }

    public static Call await(String name, long timeoutMs) throws InterruptedException {
        List<Call> found = await(name, 1, timeoutMs);
        return found.isEmpty() ? null : found.get(0);
    }
}
