package com.lanvolio.unixbased;

import java.security.Permission;

/**
 * Refuses the app's System.exit in a test run: several of its paths end in it (DSApplication.exitApp),
 * and the app catches the refusal. The test runner's own exit and everything else stay allowed.
 */
public final class ExitGuard extends SecurityManager {
    private ExitGuard() {
    }

    @SuppressWarnings("removal")
    public static synchronized void install() {
        if (!(System.getSecurityManager() instanceof ExitGuard)) System.setSecurityManager(new ExitGuard());
    }

    @Override
    public void checkExit(int status) {
        // The test runner's own exit, at the end of the run, goes through.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().equals("org.apache.maven.surefire.booter.ForkedBooter")) return;
        }
        throw new SecurityException("exit refused in tests");
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
