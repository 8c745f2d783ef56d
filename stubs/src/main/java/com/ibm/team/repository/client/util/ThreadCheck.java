// Stand-in for the repository client layer: marks code that must not run long operations (nothing is enforced).
package com.ibm.team.repository.client.util;

public class ThreadCheck {
    private static final ThreadLocal<int[]> fDepth = ThreadLocal.withInitial(() -> new int[1]);

    public static void runProhibitingLongOps(Runnable runnable) {
        int[] depth = fDepth.get();
        depth[0]++;
        try {
            runnable.run();
        } finally {
            depth[0]--;
        }
    }

    public static boolean longOpsProhibited() {
        return fDepth.get()[0] > 0;
    }
}
