/*
 * Stand-in (stubs/) for the chain platform's client SDK: a request to the node, run when sent.
 */
package cn.dralatia.sdk.request;

import cn.dralatia.sdk.exception.RequestException;

import java.util.concurrent.Callable;

public class Request<T> {
    private final Callable<T> call;

    public Request(Callable<T> call) {
        this.call = call;
    }

    /** Runs the request; any failure other than a RequestException is wrapped in one. */
    public T send() throws RequestException {
        try {
            return call.call();
        } catch (RequestException e) {
            throw e;
        } catch (Exception e) {
            RequestException wrapped = new RequestException(e.getMessage() != null ? e.getMessage() : e.toString());
            wrapped.initCause(e);
            throw wrapped;
        }
    }
}
