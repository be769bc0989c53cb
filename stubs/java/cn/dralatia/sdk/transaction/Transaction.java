/*
 * Stand-in (stubs/) for the chain platform's client SDK: a transaction, its builders and its
 * signature. The signature covers getNeedHashString(), the JSON of every field but the signature.
 */
package cn.dralatia.sdk.transaction;

import cn.dralatia.contract.BaseInvoke;
import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.bvm.operate.BuiltinOperation;
import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.common.utils.Encoder;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.did.DIDDocument;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction {
    public static final String HVM = "HVM";
    public static final String BVM = "BVM";
    public static final String TRANSFER = "TRANSFER";
    public static final String DID = "DID";
    /** The target of a deploy. */
    public static final String DEPLOY_ADDRESS = "0x0000000000000000000000000000000000000000";

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private String from;
    private String to;
    private long value;
    private String payload = "";
    private String vmType;
    private long timestamp;
    private long nonce;
    private boolean simulate;
    private long gasPrice;
    private long gasLimit;
    private long expirationTimestamp;
    /** JSON of Participant.convert(participant), or null. */
    private String participant;
    /** Set for a call from a DID account: the chain the DID belongs to. */
    private String chainID;
    private String signature;

    private Transaction() {
    }

    /** The text that a signature covers: every field but the signature, as JSON in a fixed order. */
    public String getNeedHashString() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("from", from);
        fields.put("to", to);
        fields.put("value", value);
        fields.put("payload", payload);
        fields.put("vmType", vmType);
        fields.put("timestamp", timestamp);
        fields.put("nonce", nonce);
        fields.put("simulate", simulate);
        fields.put("gasPrice", gasPrice);
        fields.put("gasLimit", gasLimit);
        fields.put("expirationTimestamp", expirationTimestamp);
        fields.put("participant", participant);
        fields.put("chainID", chainID);
        return GSON.toJson(fields);
    }

    public void sign(Account account) {
        signature = ByteUtil.toHex(account.sign(getNeedHashString().getBytes(StandardCharsets.UTF_8)));
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setGasPrice(long gasPrice) {
        this.gasPrice = gasPrice;
    }

    public void setGasLimit(long gasLimit) {
        this.gasLimit = gasLimit;
    }

    public void setExpirationTimestamp(long expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }

    public void setSimulate(boolean simulate) {
        this.simulate = simulate;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getValue() {
        return value;
    }

    public String getPayload() {
        return payload;
    }

    public String getVmType() {
        return vmType;
    }

    public boolean isSimulate() {
        return simulate;
    }

    public long getGasPrice() {
        return gasPrice;
    }

    public long getGasLimit() {
        return gasLimit;
    }

    public String getParticipant() {
        return participant;
    }

    public String getChainID() {
        return chainID;
    }

    public String getSignature() {
        return signature;
    }

    /** Builds a transfer; the other builders add their own kind of transaction. */
    public static class Builder {
        protected final Transaction tx = new Transaction();

        public Builder(String from) {
            tx.from = from;
        }

        public Builder transfer(String to, long value) {
            tx.vmType = TRANSFER;
            tx.to = to;
            tx.value = value;
            return this;
        }

        public Builder expirationTimestamp(long expirationTimestamp) {
            tx.expirationTimestamp = expirationTimestamp;
            return this;
        }

        /** A null price keeps the current one. */
        public Builder gasPrice(Long gasPrice) {
            if (gasPrice != null) {
                tx.gasPrice = gasPrice;
            }
            return this;
        }

        /** A null limit keeps the current one. */
        public Builder gasLimit(Long gasLimit) {
            if (gasLimit != null) {
                tx.gasLimit = gasLimit;
            }
            return this;
        }

        public Builder participant(Participant participant) {
            tx.participant = participant == null ? null : GSON.toJson(Participant.convert(participant));
            return this;
        }

        /** Stamps the time (ns) and a random nonce and returns the unsigned transaction. */
        public Transaction build() {
            if (tx.vmType == null) {
                throw new IllegalStateException("the transaction has no content");
            }
            tx.timestamp = System.currentTimeMillis() * 1000000L;
            tx.nonce = RANDOM.nextLong() & Long.MAX_VALUE;
            return tx;
        }
    }

    public static class HVMBuilder extends Builder {
        public HVMBuilder(String from) {
            super(from);
        }

        public Builder invokeDirectly(String contractAddress, InvokeDirectlyParams params) {
            return invokeDirectly(contractAddress, params, false, null);
        }

        /** With isDID, the transaction carries the chain ID that the sender's DID belongs to. */
        public Builder invokeDirectly(String contractAddress, InvokeDirectlyParams params, boolean isDID, String chainID) {
            return call(contractAddress, params.encode(), isDID, chainID);
        }

        public Builder invoke(String contractAddress, BaseInvoke<?, ?> bean) {
            return invoke(contractAddress, bean, false, null);
        }

        /**
         * The payload is the hex of the UTF-8 JSON {"bean": class name, "json": the bean as JSON};
         * the node rebuilds the bean and runs it on the contract.
         */
        public Builder invoke(String contractAddress, BaseInvoke<?, ?> bean, boolean isDID, String chainID) {
            JsonObject json = new JsonObject();
            json.addProperty("bean", bean.getClass().getName());
            json.addProperty("json", GSON.toJson(bean));
            return call(contractAddress, ByteUtil.toHex(GSON.toJson(json).getBytes(StandardCharsets.UTF_8)), isDID, chainID);
        }

        /** Deploys the jar read from the stream; the payload is Encoder.encodeDeployJar's. */
        public Builder deploy(InputStream jar) {
            return call(DEPLOY_ADDRESS, Encoder.encodeDeployJar(jar, TxVersion.convertTxVersion("3.1")), false, null);
        }

        private Builder call(String to, String payload, boolean isDID, String chainID) {
            tx.vmType = HVM;
            tx.to = to;
            tx.payload = payload;
            tx.chainID = isDID ? chainID : null;
            return this;
        }
    }

    public static class DIDBuilder extends Builder {
        public DIDBuilder(String from) {
            super(from);
        }

        /** Registers the document; the payload is the hex of its UTF-8 JSON. */
        public Builder create(DIDDocument document) {
            tx.vmType = DID;
            tx.to = document.getDid();
            tx.payload = ByteUtil.toHex(GSON.toJson(document).getBytes(StandardCharsets.UTF_8));
            return this;
        }
    }

    public static class BVMBuilder extends Builder {
        public BVMBuilder(String from) {
            super(from);
        }

        public Builder invoke(BuiltinOperation operation) {
            tx.vmType = BVM;
            tx.to = operation.getAddress();
            tx.payload = operation.encode();
            return this;
        }
    }
}
