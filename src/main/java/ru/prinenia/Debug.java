/*
 * Static debugging helpers and fixed sign-in constants. xassert reports a false condition on
 * standard output and with a stack trace, then returns normally, so the caller carries on.
 */
package ru.prinenia;

public abstract class Debug implements Target {

    public static final String hardcoded_store = "store.example";
    public static final String hardcoded_login = "user@mail.example";
    public static final String hardcoded_password = "";

    public static void trace(String s) {
    }

    public static void xassert(boolean cond, String txt) {
        if( !cond ) {
            System.out.println("@@ Panic: "+ txt);
            try {
                throw new Throwable("@@ Panic: "+ txt);
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }


}
