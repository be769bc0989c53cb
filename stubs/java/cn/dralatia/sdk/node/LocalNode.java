/*
 * Stand-in (stubs/) for the chain platform's node: an in-process node that checks each sent
 * transaction, executes it at once and keeps its receipt by hash. Contracts run in
 * cn.dralatia.core.ContractHost; governance lives in Governance.
 */
package cn.dralatia.sdk.node;

import cn.dralatia.contract.BaseInvoke;
import cn.dralatia.core.ContractHost;
import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.DIDAccount;
import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.common.utils.Encoder;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.crypto.cryptohash.Keccak256;
import cn.dralatia.sdk.did.DIDDocument;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.response.ReceiptResponse;
import cn.dralatia.sdk.transaction.Participant;
import cn.dralatia.sdk.transaction.Transaction;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class LocalNode {
    private static final Gson GSON = new Gson();

    private final String chainID;
    private final Governance governance;
    private final Map<String, BigInteger> balances = new HashMap<>();
    private final Map<String, DIDDocument> documents = new HashMap<>();
    /** Deployed contract address -> the class loader of its jar. */
    private final Map<String, ClassLoader> contracts = new HashMap<>();
    private final Map<String, ReceiptResponse> receipts = new HashMap<>();
    /** Hash of a failed transaction -> its message. */
    private final Map<String, String> failures = new HashMap<>();

    public LocalNode() {
        Genesis genesis = Genesis.load();
        chainID = genesis.getChainId() != null ? genesis.getChainId() : "local";
        balances.putAll(genesis.getAlloc());
        governance = new Governance(genesis.getAlloc().keySet());
    }

    public String getChainID() {
        return chainID;
    }

    public Governance governance() {
        return governance;
    }

    public synchronized BigInteger getBalance(String address) {
        BigInteger balance = balances.get(address);
        return balance != null ? balance : BigInteger.ZERO;
    }

    /** The receipt of a transaction; a failed one throws with its message. */
    public synchronized ReceiptResponse getReceipt(String txHash) throws RequestException {
        if (failures.containsKey(txHash)) {
            throw new RequestException(failures.get(txHash));
        }
        ReceiptResponse receipt = receipts.get(txHash);
        if (receipt == null) {
            throw new RequestException("the transaction " + txHash + " does not exist");
        }
        return receipt;
    }

    /**
     * Checks the transaction, executes it and returns its hash. A refused transaction throws and
     * leaves no receipt; one that fails while executing leaves a failed receipt.
     */
    public synchronized String send(Transaction tx) throws RequestException {
        String hash = "0x" + ByteUtil.toHex(keccak(tx.getNeedHashString().getBytes(StandardCharsets.UTF_8)));
        if (receipts.containsKey(hash) || failures.containsKey(hash)) {
            throw new RequestException("the transaction " + hash + " already exists");
        }
        if (tx.getSignature() == null || tx.getSignature().isEmpty()) {
            throw new RequestException("the transaction is not signed");
        }
        DIDDocument created = Transaction.DID.equals(tx.getVmType()) ? readDocument(tx.getPayload()) : null;
        if (created != null && !created.getDid().equals(tx.getFrom())) {
            throw new RequestException("the DID document does not belong to " + tx.getFrom());
        }
        checkSignature(tx, created);
        if (tx.getChainID() != null && !tx.getChainID().equals(chainID)) {
            throw new RequestException("the chain ID " + tx.getChainID() + " is not this node's");
        }
        if (!governance.permits(tx.getFrom(), tx.getTo(), tx.getVmType())) {
            throw new RequestException("the account " + tx.getFrom() + " has no permission to send this transaction");
        }
        if (Transaction.TRANSFER.equals(tx.getVmType())) {
            BigInteger value = BigInteger.valueOf(tx.getValue());
            if (value.signum() < 0 || getBalance(tx.getFrom()).compareTo(value) < 0) {
                throw new RequestException("the balance of " + tx.getFrom() + " is not enough");
            }
        }
        try {
            receipts.put(hash, execute(tx, hash, created));
        } catch (Throwable e) {
            failures.put(hash, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return hash;
    }

    private ReceiptResponse execute(Transaction tx, String hash, DIDDocument created) throws Exception {
        String from = tx.getFrom();
        switch (tx.getVmType()) {
            case Transaction.TRANSFER:
                BigInteger value = BigInteger.valueOf(tx.getValue());
                balances.put(from, getBalance(from).subtract(value));
                balances.put(tx.getTo(), getBalance(tx.getTo()).add(value));
                return new ReceiptResponse(hash, "", null);
            case Transaction.DID:
                if (documents.containsKey(created.getDid())) {
                    throw new IllegalStateException("the DID " + created.getDid() + " already exists");
                }
                documents.put(created.getDid(), created);
                return new ReceiptResponse(hash, "", null);
            case Transaction.BVM:
                return new ReceiptResponse(hash, governance.execute(from, tx.getPayload()), null);
            case Transaction.HVM:
                if (tx.getPayload().startsWith(Encoder.DEPLOY_MAGIC)) {
                    String address = deploy(tx, hash);
                    return new ReceiptResponse(hash, encodeResult(address), address);
                }
                return new ReceiptResponse(hash, encodeResult(invoke(tx)), null);
            default:
                throw new IllegalArgumentException("unknown transaction type " + tx.getVmType());
        }
    }

    /** Loads the jar's Main-Class as the contract and deploys it at a fresh address. */
    private String deploy(Transaction tx, String hash) throws Exception {
        byte[] jar = ByteUtil.fromHex(tx.getPayload().substring(Encoder.DEPLOY_MAGIC.length()));
        String mainClass;
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            Manifest manifest = in.getManifest();
            mainClass = manifest == null ? null : manifest.getMainAttributes().getValue("Main-Class");
        }
        if (mainClass == null) {
            throw new IllegalArgumentException("the contract jar has no Main-Class");
        }
        File file = File.createTempFile("contract", ".jar");
        file.deleteOnExit();
        Files.write(file.toPath(), jar);
        ClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, LocalNode.class.getClassLoader());
        Class<?> contractClass = Class.forName(mainClass, true, loader);
        byte[] digest = keccak((tx.getFrom() + hash).getBytes(StandardCharsets.UTF_8));
        String address = "0x" + ByteUtil.toHex(digest).substring(24);
        ContractHost.deploy(address, contractClass, tx.getFrom());
        contracts.put(address, loader);
        return address;
    }

    /** Runs a direct call (method name and exact types) or a BaseInvoke bean. */
    private Object invoke(Transaction tx) throws Exception {
        ClassLoader loader = contracts.get(tx.getTo());
        if (loader == null) {
            throw new IllegalArgumentException("the contract " + tx.getTo() + " does not exist");
        }
        JsonObject json = GSON.fromJson(new String(ByteUtil.fromHex(tx.getPayload()), StandardCharsets.UTF_8), JsonObject.class);
        if (json.has("bean")) {
            Class<?> beanClass = Class.forName(json.get("bean").getAsString(), true, loader);
            BaseInvoke<?, ?> bean = (BaseInvoke<?, ?>) GSON.fromJson(json.get("json").getAsString(), beanClass);
            return ContractHost.invoke(tx.getTo(), tx.getFrom(), bean, tx.isSimulate());
        }
        InvokeDirectlyParams params = InvokeDirectlyParams.decode(tx.getPayload());
        Class<?>[] types = params.getParamTypes(loader);
        return ContractHost.invoke(tx.getTo(), tx.getFrom(), params.getMethodName(),
                types, params.getParams(types), tx.isSimulate());
    }

    /** An HVM result: the hex of its UTF-8 JSON ("null" for void). */
    private static String encodeResult(Object result) {
        return ByteUtil.toHex(GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Refuses a bad signature and a signer that does not hold the sender's key; with a participant,
     * the initiator must be the sender and the withholding account must be among the signers.
     */
    private void checkSignature(Transaction tx, DIDDocument created) throws RequestException {
        String[] keys;
        try {
            keys = Account.verify(tx.getNeedHashString().getBytes(StandardCharsets.UTF_8), ByteUtil.fromHex(tx.getSignature()));
        } catch (RuntimeException e) {
            keys = null;
        }
        if (keys == null) {
            throw new RequestException("the signature is invalid");
        }
        boolean ok;
        if (tx.getParticipant() == null) {
            ok = keys.length == 1 && holds(tx.getFrom(), keys[0], created);
        } else {
            Participant participant = Participant.parseBase64(tx.getParticipant());
            String withholding = participant.getWithholding()[0];
            ok = tx.getFrom().equals(participant.getInitiator()) && anyHolds(tx.getFrom(), keys, created)
                    && anyHolds(withholding, keys, created);
        }
        if (!ok) {
            throw new RequestException("the signature does not belong to " + tx.getFrom());
        }
    }

    private boolean anyHolds(String who, String[] keys, DIDDocument created) {
        for (String key : keys) {
            if (holds(who, key, created)) {
                return true;
            }
        }
        return false;
    }

    /** Whether key is the account's key: a DID's from its document, an address by derivation. */
    private boolean holds(String account, String key, DIDDocument created) {
        if (DIDAccount.isDID(account)) {
            DIDDocument document = created != null && account.equals(created.getDid()) ? created : documents.get(account);
            return document != null && document.getPublicKey() != null
                    && key.equalsIgnoreCase(document.getPublicKey().getKey());
        }
        String address = account.startsWith("0x") ? account.substring(2) : account;
        return address.equalsIgnoreCase(Account.addressOf(key));
    }

    private static DIDDocument readDocument(String payload) throws RequestException {
        try {
            DIDDocument document = GSON.fromJson(new String(ByteUtil.fromHex(payload), StandardCharsets.UTF_8), DIDDocument.class);
            if (document != null && document.getDid() != null) {
                return document;
            }
        } catch (RuntimeException e) {
            // refused below
        }
        throw new RequestException("the DID document is illegal");
    }

    private static byte[] keccak(byte[] data) {
        Keccak256 digest = new Keccak256();
        digest.update(data);
        return digest.digest();
    }
}
