/*
 * Shared base for the contract business classes: it holds one provider manager's transaction and
 * contract services, the chain ID and a query-simulation flag, and it builds contract-call
 * transactions. Subclasses pick a contract method and its arguments, then call createTx for state
 * changes or createQueryTx for reads. The caller submits the result with invokeContract and reads
 * the outcome through getReceiptByHash and decodeResult. Each builder uses the DID form of the
 * call when the sender address starts with "did", passing the cached chainID.
 */
package com.pelralin.property.business;

import cn.dralatia.contract.BaseInvoke;
import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.AggSigner;
import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.common.utils.Decoder;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.response.ReceiptResponse;
import cn.dralatia.sdk.response.TxHashResponse;
import cn.dralatia.sdk.service.ContractService;
import cn.dralatia.sdk.service.ServiceManager;
import cn.dralatia.sdk.service.TxService;
import cn.dralatia.sdk.transaction.Participant;
import cn.dralatia.sdk.transaction.Transaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelralin.property.business.util.DataUtil;

import java.nio.charset.StandardCharsets;

public class BaseBusiness {
    /**
     * Serializes only fields marked with Expose and leaves HTML characters unescaped.
     */
    protected Gson gson = new GsonBuilder().disableHtmlEscaping().excludeFieldsWithoutExposeAnnotation().create();
    protected ProviderManager providerManager;
    protected TxService txService;
    protected ContractService contractService;
    protected String chainID;
    /**
     * Only createQueryTx reads this flag. The constructor sets it to true, so query transactions
     * are simulated unless a caller turns it off.
     */
    protected boolean querySimulate;

    public boolean isQuerySimulate() {
        return querySimulate;
    }

    public void setQuerySimulate(boolean querySimulate) {
        this.querySimulate = querySimulate;
    }

    public BaseBusiness(ProviderManager providerManager) {
        this.providerManager = providerManager;
        txService = ServiceManager.getTxService(providerManager);
        contractService = ServiceManager.getContractService(providerManager);
        // The local chain ID is set on the provider manager before it is read and cached, so
        // DID-address transactions built later can carry it.
        providerManager.setLocalChainID();
        chainID = providerManager.getChainID();
        querySimulate = true;
    }

    public ReceiptResponse getReceiptByHash(String txHash, int... nodes) throws RequestException {
        return txService.getConfirmedTransactionReceipt(txHash, nodes).send();
    }

    /**
     * Sends a transaction that is already built and signed, such as one returned by the create
     * methods, through the contract service.
     */
    public TxHashResponse invokeContract(Transaction tx, int... nodes) throws RequestException {
        return contractService.invoke(tx).send();
    }

    /**
     * Converts a contract result string into the requested type with the SDK's HVM decoder.
     */
    public <T> T decodeResult(String ret, Class<T> t) {
        return Decoder.decodeHVM(ret, t);
    }

    protected Transaction createTx(InvokeDirectlyParams params, String contractAddress, Account account, Long gasPrice, Long gasLimit) {
        Transaction tx;
        // Addresses beginning with "did" need the builder form that takes true and the chain ID,
        // and any other address uses the short form. Gas is then applied by DataUtil.fidGas and
        // expiry is set to Long.MAX_VALUE. The account signs last, after every field is set.
        if (account.getAddress().startsWith("did")) {
            tx = new Transaction.HVMBuilder(account.getAddress()).invokeDirectly(contractAddress, params, true, chainID).build();
        } else {
            tx = new Transaction.HVMBuilder(account.getAddress()).invokeDirectly(contractAddress, params).build();
        }
        DataUtil.fidGas(tx, gasPrice, gasLimit);
        tx.setExpirationTimestamp(Long.MAX_VALUE);
        tx.sign(account);

        return tx;
    }

    /**
     * Builds a call sent by the initiator but co-signed with the withholding account through a
     * two-party aggregated signature instead of a single sign. Gas and the participant pair go
     * straight into the builder. There is no DID branch, so chainID is not passed.
     */
    protected Transaction createTxParticipant(InvokeDirectlyParams params, String contractAddress, Account initiatorAccount, Account withholdingAccount, Long gasPrice, Long gasLimit) {
        String[] pks = new String[]{initiatorAccount.getPublicKey(), withholdingAccount.getPublicKey()};

        AggSigner user = new AggSigner(initiatorAccount, pks);
        AggSigner institution = new AggSigner(withholdingAccount, pks);
        byte[] commitment0 = user.commitment();
        byte[] commitment1 = institution.commitment();
        byte[] aggCommitment = institution.aggCommitment(commitment0, commitment1);

        Participant participant = new Participant(initiatorAccount.getAddress(), withholdingAccount.getAddress());

        Transaction tx = new Transaction.HVMBuilder(user.getAddress()).invokeDirectly(contractAddress, params).
                expirationTimestamp(Long.MAX_VALUE).gasPrice(gasPrice).gasLimit(gasLimit).participant(participant).build();

        // Each signer signs the same UTF-8 bytes of the built transaction's need-hash string
        // against the shared aggregate commitment. aggSign then joins the two parts into the hex
        // signature.
        byte[] partSign0 = user.partSign(tx.getNeedHashString().getBytes(StandardCharsets.UTF_8), aggCommitment);
        byte[] partSign1 = institution.partSign(tx.getNeedHashString().getBytes(StandardCharsets.UTF_8), aggCommitment);

        byte[] aggSign = institution.aggSign(partSign0, partSign1);
        tx.setSignature(ByteUtil.toHex(aggSign));

        return tx;
    }

    /**
     * Same flow as the parameter-based createTx, except that a BaseInvoke object describes the
     * call instead of a method name and arguments.
     */
    protected Transaction createTx(BaseInvoke invoke, String contractAddress, Account account, Long gasPrice, Long gasLimit) {
        Transaction tx;
        if (account.getAddress().startsWith("did")) {
            tx = new Transaction.HVMBuilder(account.getAddress()).invoke(contractAddress, invoke, true, chainID).build();
        } else {
            tx = new Transaction.HVMBuilder(account.getAddress()).invoke(contractAddress, invoke).build();
        }
        DataUtil.fidGas(tx, gasPrice, gasLimit);
        tx.setExpirationTimestamp(Long.MAX_VALUE);
        tx.sign(account);

        return tx;
    }

    protected Transaction createQueryTx(InvokeDirectlyParams params, String contractAddress, Account account, Long gasPrice, Long gasLimit) {
        Transaction tx;
        if (account.getAddress().startsWith("did")) {
            tx = new Transaction.HVMBuilder(account.getAddress()).invokeDirectly(contractAddress, params, true, chainID).build();
        } else {
            tx = new Transaction.HVMBuilder(account.getAddress()).invokeDirectly(contractAddress, params).build();
        }
        // When querySimulate is set, the transaction is marked as a simulation before it is
        // signed.
        if (querySimulate) {
            tx.setSimulate(true);
        }
        DataUtil.fidGas(tx, gasPrice, gasLimit);
        tx.setExpirationTimestamp(Long.MAX_VALUE);
        tx.sign(account);

        return tx;
    }

    /**
     * Takes only an address, so the transaction gets its expiry and gas but stays unsigned. The
     * caller must sign it before sending.
     */
    protected Transaction createTx(InvokeDirectlyParams params, String contractAddress, String accountAddress, Long gasPrice, Long gasLimit) {
        Transaction tx;
        if (accountAddress.startsWith("did")) {
            tx = new Transaction.HVMBuilder(accountAddress).invokeDirectly(contractAddress, params, true, chainID).build();
        } else {
            tx = new Transaction.HVMBuilder(accountAddress).invokeDirectly(contractAddress, params).build();
        }
        tx.setExpirationTimestamp(Long.MAX_VALUE);
        DataUtil.fidGas(tx, gasPrice, gasLimit);
        return tx;
    }
}
