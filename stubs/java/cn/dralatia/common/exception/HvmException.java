/*
 * Stand-in (stubs/) for the chain platform's contract VM: the error raised by the VM's own classes.
 */
package cn.dralatia.common.exception;

public class HvmException extends RuntimeException {
    public HvmException(String message) {
        super(message);
    }
}
