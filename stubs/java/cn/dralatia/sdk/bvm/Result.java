/*
 * Stand-in (stubs/) for the chain platform's client SDK: the decoded return of a built-in (BVM)
 * transaction. The node's receipt ret is this object as JSON, {"ret":"..."}.
 */
package cn.dralatia.sdk.bvm;

public class Result {
    private String ret;

    public Result(String ret) {
        this.ret = ret;
    }

    /** A proposal or vote gives the proposal id; an execute gives the JSON list of OperationResult. */
    public String getRet() {
        return ret;
    }

    @Override
    public String toString() {
        return "Result{ret=" + ret + "}";
    }
}
