/*
 * Holds the initiating account and the single withholding account of a cancellable transaction,
 * with both fields marked for Gson through @Expose. convert turns each account string into base64:
 * strings that DIDAccount.isDID accepts are encoded from their UTF-8 bytes, and all other strings
 * are first decoded as hex. parseBase64 reverses this, starting from JSON text. The two-argument
 * constructors and setWithholding reject any withholding array whose length is not one.
 */
package cn.dralatia.sdk.transaction;

import cn.dralatia.sdk.account.DIDAccount;
import cn.dralatia.sdk.common.utils.ByteUtil;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 可中止交易的相关参与者
 */
public class Participant {

    // 发起方
    @Expose
    private String initiator;

    // 被扣款方账户,目前仅支持一个
    @Expose
    private String[] withholding;

    /**
     * Leaves both fields null; convert and parseBase64 start from this and fill the fields through
     * the setters.
     */
    public Participant() {

    }

    public Participant(String initiator, String withholding) {
        this(initiator, new String[]{withholding});
    }

    /**
     * A withholding array of length zero or two is rejected here, and a null array fails on the
     * length check with a NullPointerException.
     */
    public Participant(String initiator, String[] withholding) {
        if (withholding.length != 1) {
            throw new UnsupportedOperationException("withholding only support one account");
        }
        this.initiator = initiator;
        this.withholding = withholding;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public String[] getWithholding() {
        return withholding;
    }

    public void setWithholding(String[] withholding) {
        if (withholding.length != 1) {
            throw new UnsupportedOperationException("withholding only support one account");
        }
        this.withholding = withholding;
    }

    /**
     * A null participant yields null, but a participant whose withholding array is null fails when
     * the loop reads its length.
     */
    public static Participant convert(Participant participant) {
        if (participant == null) {
            return null;
        }

        Participant p = new Participant();
        String initiator = participant.getInitiator();
        byte[] bs = null;
        // assert if initiator is did
        if (DIDAccount.isDID(initiator)) {
            bs = initiator.getBytes(StandardCharsets.UTF_8);
        } else {
            // A non-DID account is read as hex, so "0a1b" becomes the bytes 0x0a 0x1b, which
            // encode to the base64 string "Chs=".
            bs = ByteUtil.fromHex(initiator);
        }

        p.setInitiator(ByteUtil.base64(bs));

        String[] withholdings = participant.getWithholding();
        String[] ws = new String[withholdings.length];
        for (int i = 0; i < withholdings.length; i++) {
            String s = withholdings[i];
            // assert if s is did
            if (DIDAccount.isDID(s)) {
                bs = s.getBytes(StandardCharsets.UTF_8);
            } else {
                bs = ByteUtil.fromHex(s);
            }
            ws[i] = ByteUtil.base64(bs);
        }
        // Passing through the setter enforces the one-account rule on the converted array as well.
        p.setWithholding(ws);
        return p;
    }

    /**
     * Each base64 value is decoded and the bytes are read as UTF-8; if that text passes the DID
     * check it is kept as text, and otherwise the bytes are rendered as hex, which mirrors
     * convert.
     */
    public static Participant parseBase64(String json) {
        Gson gson = new Gson();
        Participant p = new Participant();
        Participant participant = gson.fromJson(json, Participant.class);
        byte[] bs = ByteUtil.fromBase64(participant.getInitiator());
        // assert if raw initiator is did
        if (DIDAccount.isDID(new String(bs, StandardCharsets.UTF_8))) {
            p.setInitiator(new String(bs, StandardCharsets.UTF_8));
        } else {
            p.setInitiator(ByteUtil.toHex(bs));
        }

        String[] withholdings = participant.getWithholding();
        String[] ws = new String[withholdings.length];
        for (int i = 0; i < withholdings.length; i++) {
            bs = ByteUtil.fromBase64(withholdings[i]);
            // assert if raw withholding is did
            if (DIDAccount.isDID(new String(bs, StandardCharsets.UTF_8))) {
                ws[i] = new String(bs, StandardCharsets.UTF_8);
            } else {
                ws[i] = ByteUtil.toHex(bs);
            }
        }
        p.setWithholding(ws);
        return p;
    }

    @Override
    public String toString() {
        return "Participant{" + "initiator='" + initiator + '\''
                        + ", withholding=" + Arrays.toString(withholding) + '}';
    }
}
