/*
 * Wraps the chain SDK's account and DID services for one provider manager to create or load
 * accounts, register DID documents, read balances and send value transfers. DID registration has
 * two paths. registerAccountTx builds and self-signs a transaction that registerAccount then
 * sends. registerAccountNew builds the transaction, co-signs it with a participant through an
 * aggregated signature and sends it in one call. Transfers reuse the transaction service and chain
 * ID that BaseBusiness sets up.
 */
package com.pelralin.property.business;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.AggSigner;
import cn.dralatia.sdk.account.Algo;
import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.did.DIDDocument;
import cn.dralatia.sdk.did.DIDPublicKey;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.response.TxHashResponse;
import cn.dralatia.sdk.service.AccountService;
import cn.dralatia.sdk.service.DIDService;
import cn.dralatia.sdk.service.ServiceManager;
import cn.dralatia.sdk.transaction.Participant;
import cn.dralatia.sdk.transaction.Transaction;

import com.pelralin.property.business.util.DataUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountBusiness extends BaseBusiness {
    private final static Logger logger = LogManager.getLogger(AccountBusiness.class);
    private AccountService accountService;
    private DIDService didService;

    public AccountBusiness(ProviderManager providerManager) {
        super(providerManager);
        accountService = ServiceManager.getAccountService(providerManager);
        didService = ServiceManager.getDIDService(providerManager);
    }

    /**
     * Delegates to genDIDAccount with the given suffix, while genAccount below calls the SDK's
     * genAccount with no suffix.
     */
    public Account generateAccount(Algo algo, String suffix) {
        return accountService.genDIDAccount(algo, suffix);
    }

    public Account genAccount(Algo algo) {
        return accountService.genAccount(algo);
    }

    public Account accountFromJson(String accountJson) {
        return accountService.fromAccountJson(accountJson);
    }

    /**
     * Overload for account JSON that needs a password to be read.
     */
    public Account accountFromJson(String accountJson, String password) {
        return accountService.fromAccountJson(accountJson, password);
    }

    /**
     * The DID document holds the account's address, the public key taken from that account and the
     * admin list. The transaction never expires, is signed by the same DID account and is returned
     * unsent for registerAccount.
     */
    public Transaction registerAccountTx(Account didAccount, String[] admins) {
        DIDDocument didDocument = new DIDDocument(didAccount.getAddress(), DIDPublicKey.getPublicKeyFromAccount(didAccount), admins);
        Transaction transaction = new Transaction.DIDBuilder(didAccount.getAddress()).create(didDocument).expirationTimestamp(Long.MAX_VALUE).build();
        transaction.sign(didAccount);
        return transaction;
    }

    public TxHashResponse registerAccount(Transaction transaction, int... nodes) throws RequestException {
        return didService.register(transaction, nodes).send();
    }

    /*
    Registers the DID account with a transaction co-signed by the DID account and the participant account
    through an aggregated signature.
     */
    public TxHashResponse registerAccountNew(Account didAccount, String[] admins, Account participantAccount, Long gasPrice, Long gasLimit) throws RequestException {
        DIDDocument didDocument = new DIDDocument(didAccount.getAddress(), DIDPublicKey.getPublicKeyFromAccount(didAccount), admins);

        // Both signers get this same ordered key list, with the DID account first, so they agree
        // on the key set behind the aggregated signature.
        String[] pks = new String[]{didAccount.getPublicKey(), participantAccount.getPublicKey()};

        AggSigner institution = new AggSigner(didAccount, pks);
        AggSigner withholding = new AggSigner(participantAccount, pks);
        byte[] commitment0 = institution.commitment();
        byte[] commitment1 = withholding.commitment();
        // Each side contributes a commitment, and the aggregate is formed from both in the same
        // order as the keys above. Both partial signatures below must use this one aggregate.
        byte[] aggCommitment = institution.aggCommitment(commitment0, commitment1);

        Participant participant = new Participant(didAccount.getAddress(), participantAccount.getAddress());

        Transaction transaction = new Transaction.DIDBuilder(didAccount.getAddress()).
                create(didDocument).participant(participant).gasPrice(gasPrice).gasLimit(gasLimit).
                expirationTimestamp(Long.MAX_VALUE).build();


        // Signing happens only after build, over the UTF-8 bytes of the finished transaction's
        // need-hash string, so every builder field has to be set before this point.
        byte[] partSign0 = institution.partSign(transaction.getNeedHashString().getBytes(StandardCharsets.UTF_8), aggCommitment);
        byte[] partSign1 = withholding.partSign(transaction.getNeedHashString().getBytes(StandardCharsets.UTF_8), aggCommitment);

        byte[] aggSign = institution.aggSign(partSign0, partSign1);
        // The combined signature takes the place of a single-account sign call and is stored as
        // hex.
        transaction.setSignature(ByteUtil.toHex(aggSign));

        return didService.register(transaction).send();
    }

    public BigInteger getBalance(String address) {
        BigInteger balance = BigInteger.ZERO;
        try {
            balance = accountService.getBalance(address).send().getBalance();
        } catch (RequestException e) {
            // a failed request yields a zero balance
        }
        return balance;
    }

    /**
     * Builds a plain transfer from the given address and applies DataUtil.fidGas with the same gas
     * values. It then sets an expiration of Long.MAX_VALUE, signs with the passed account and
     * sends the transaction at once.
     */
    public TxHashResponse transFormBalance(String from, String to, long value, Account account, Long gasPrice, Long gasLimit) throws RequestException {
        Transaction transaction = new Transaction.Builder(from).transfer(to, value).gasPrice(gasPrice).gasLimit(gasLimit).build();
        DataUtil.fidGas(transaction, gasPrice, gasLimit);
        transaction.setExpirationTimestamp(Long.MAX_VALUE);
        transaction.sign(account);
        return txService.sendTx(transaction).send();
    }

}
