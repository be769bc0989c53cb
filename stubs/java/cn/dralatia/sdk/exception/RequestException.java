/*
 * Stand-in (stubs/) for the chain platform's client SDK: a failed request. For a failed contract
 * call the message is the contract's own message.
 */
package cn.dralatia.sdk.exception;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
