/*
 * Stand-in (stubs/) for the chain platform's client SDK: the outcome of one operation of an
 * executed proposal, {"code":200,"msg":"..."}.
 */
package cn.dralatia.sdk.bvm;

public class OperationResult {
    /** The code of an applied operation. */
    public static final int SUCCESS = 200;

    private int code;
    private String msg;

    public OperationResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
