/*
 * Stand-in (stubs/) for the chain platform's contract VM: facts about the running VM.
 */
package cn.dralatia.core;

public final class Machine {
    private Machine() {
    }

    /** Whether the running transaction predates version 2.8; the stand-in always runs the new one. */
    public static boolean lessTx28() {
        return false;
    }
}
