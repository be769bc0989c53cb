/*
 * Runs the business classes against a TestChain that each test builds fresh. Builder methods
 * return a Transaction, which is signed where needed, sent through invokeContract, and read back
 * through polling or getReceiptByHash; decodeResult turns a receipt's ret into a Java value. The
 * property helper deploys a property contract and sends the emit grant before returning, so later
 * emits by the deployer are accepted. Tests that only inspect built transactions or their gas
 * point at the fixed SCORE address and send nothing. Refused calls surface as RequestException,
 * whose message PropertyExceptionMessage decodes into an id and a text.
 */
package com.pelralin.property.business;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.Algo;
import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.response.ReceiptResponse;
import cn.dralatia.sdk.response.TxHashResponse;
import cn.dralatia.sdk.service.ServiceManager;
import cn.dralatia.sdk.transaction.Transaction;

import com.pelralin.property.TestChain;
import com.pelralin.property.business.property.PropertyExceptionMessage;
import com.pelralin.property.business.tool.CommonTool;
import com.pelralin.property.business.util.DataUtil;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client library's transaction path: building, signing, sending, receipts, decoding, simulated
 * queries, gas defaults and deployment.
 */
class BusinessTest {
    /**
     * A fixed contract address for transactions that are only built and checked, never sent;
     * assertCall requires every such transaction's target to equal it.
     */
    private static final String SCORE = "0x00000000000000000000000000000000000000aa";

    /** A property contract whose deployer may emit. */
    private static PropertyBusiness property(TestChain chain) throws Exception {
        // The deploy must come first: its address is the contract that the business object, and so
        // the grant below, targets.
        PropertyBusiness property = new PropertyBusiness(chain.manager, chain.deploy("property"));
        String deployer = chain.deployer.getAddress();
        // The grant is signed by the deployer itself and sent before returning, so callers can
        // emit with the deployer straight away.
        TestChain.send(property, property.grantPermission(deployer, PropertyBusiness.ROLE_EMIT, true, chain.deployer, null, null));
        return property;
    }

    /**
     * Walks one emit from unsigned to accepted, then reads a simulated query's result from its
     * receipt.
     */
    @Test
    void sendsSignedTransactionsAndReadsTheirReceipts() throws Exception {
        TestChain chain = new TestChain();
        Account deployer = chain.deployer;
        PropertyBusiness property = property(chain);

        // The address-based builders give an unsigned transaction: refused until its sender signs it.
        Transaction emit = property.emitProperty(1L, 2, deployer.getAddress(), "meta", deployer.getAddress(), null, null);
        // Unsigned, the send itself throws, before any hash is returned.
        assertThrows(RequestException.class, () -> property.invokeContract(emit));
        // A signature from a freshly generated account does not match the sender address given to
        // emitProperty, so this send is refused too.
        emit.sign(chain.accounts.genAccount(Algo.SMRAW));
        assertThrows(RequestException.class, () -> property.invokeContract(emit));
        emit.sign(deployer);
        // Only after the sender's own signature does invokeContract return a hash.
        TxHashResponse sent = property.invokeContract(emit);
        ReceiptResponse receipt = property.getReceiptByHash(sent.getTxHash());
        assertEquals(sent.getTxHash(), receipt.getTxHash());
        // The receipt fetched by hash and the one from polling carry the same ret.
        assertEquals(receipt.getRet(), sent.polling().getRet());
        // The emit returns nothing, so its ret decodes to null even with Object as the target
        // type.
        assertNull(property.decodeResult(receipt.getRet(), Object.class));

        // ownerOf(1L, 2) answers with two addresses, one for each property the emit above created,
        // both owned by the deployer.
        Transaction owners = property.ownerOf(1L, 2, deployer, null, null);
        assertTrue(owners.isSimulate());
        // Read-only builders mark their transactions as simulated; queryPermission is checked the
        // same way.
        assertTrue(property.queryPermission(deployer.getAddress(), deployer, null, null).isSimulate());
        // A simulated query still goes through invokeContract; its answer comes from the receipt's
        // ret, here decoded as a String array.
        String ret = property.getReceiptByHash(property.invokeContract(owners).getTxHash()).getRet();
        assertArrayEquals(new String[]{deployer.getAddress(), deployer.getAddress()}, property.decodeResult(ret, String[].class));
    }

    /**
     * Shows that createQueryTx follows the instance's simulate setting: the same transfer changes
     * no owner while simulated, and moves property 7 once the setting is off.
     */
    @Test
    void queriesBuiltByCreateQueryTxChangeNothingWhileSimulated() throws Exception {
        TestChain chain = new TestChain();
        Account deployer = chain.deployer;
        PropertyBusiness property = property(chain);
        // Property 7 starts out owned by the deployer; this emit is a real, signed transaction, so
        // it is committed.
        Transaction emit = property.emitProperty(7L, deployer.getAddress(), "meta", deployer.getAddress(), null, null);
        emit.sign(deployer);
        TestChain.send(property, emit);

        // A call that would move the property, built as a query: simulated, so the owner stays.
        InvokeDirectlyParams transfer = new InvokeDirectlyParams.ParamBuilder("transferFrom")
                .addString(deployer.getAddress()).addString("bob").addlong(7L).build();
        // The send succeeds, yet the owner read right after is still the deployer.
        TestChain.send(property, property.createQueryTx(transfer, property.contractAddress, deployer, null, null));
        assertEquals(deployer.getAddress(), TestChain.call(property, property.ownerOf(7L, deployer, null, null), String.class));

        // The setting stays on this PropertyBusiness, so every later createQueryTx call on it
        // builds a transaction that is not simulated.
        property.setQuerySimulate(false);
        Transaction real = property.createQueryTx(transfer, property.contractAddress, deployer, null, null);
        assertFalse(real.isSimulate());
        TestChain.send(property, real);
        // Now the transfer has taken effect: the owner of 7 reads as the plain string bob, which
        // the contract accepted as a recipient.
        assertEquals("bob", TestChain.call(property, property.ownerOf(7L, deployer, null, null), String.class));
    }

    /**
     * Four status builders whose methods the deployed property contract lacks. Each send returns a
     * hash, and the missing method only shows when the result is read.
     */
    @Test
    void contractsAnswerThatStatusMethodsDoNotExist() throws Exception {
        TestChain chain = new TestChain();
        Account deployer = chain.deployer;
        PropertyBusiness property = property(chain);
        Transaction[] calls = {
                property.setPropertyStatus(1L, PropertyBusiness.STATUS_ONSALE, deployer, null, null),
                property.setPropertyStatus(new long[]{1L, 2L}, new int[]{1, 2}, deployer, null, null),
                property.setPropertyStatus(1L, 2, PropertyBusiness.STATUS_LOCK, deployer, null, null),
                property.queryStatus(1L, deployer, null, null)};
        for (Transaction call : calls) {
            // The expected message uses the name decoded from the payload, so it follows whatever
            // method name each builder writes.
            String method = InvokeDirectlyParams.decode(call.getPayload()).getMethodName();
            TxHashResponse sent = property.invokeContract(call);
            // Polling and a later receipt lookup both throw with the same text.
            assertEquals("method " + method + " does not exist", assertThrows(RequestException.class, sent::polling).getMessage());
            assertEquals("method " + method + " does not exist",
                    assertThrows(RequestException.class, () -> property.getReceiptByHash(sent.getTxHash())).getMessage());
        }
    }

    /**
     * Builds score and lottery transactions without sending them. assertCall then checks each
     * one's target, method name, parameter types, argument values and signature.
     */
    @Test
    void scoreAndLotteryTransactionsCarryMethodAndTypedArguments() throws Exception {
        TestChain chain = new TestChain();
        Account signer = chain.deployer;
        ManageBusiness manage = new ManageBusiness(chain.manager, SCORE);
        LotteryBusiness lottery = new LotteryBusiness(chain.manager, SCORE);

        // emitScore maps to the contract method emit, with the recipient as String and the amount
        // as a primitive long.
        assertCall(manage.emitScore("bob", 5L, signer, null, null), signer, "emit",
                new Class<?>[]{String.class, long.class}, "bob", 5L);
        assertCall(manage.transferScore("ann", "bob", 3L, signer, null, null), signer, "transfer",
                new Class<?>[]{String.class, String.class, long.class}, "ann", "bob", 3L);
        // The batch overload keeps its arrays as String[] and long[], so its signature differs
        // from the single transfer above.
        assertCall(manage.transferScore("ann", new String[]{"bob", "cy"}, new long[]{1, 2}, signer, null, null), signer, "transfer",
                new Class<?>[]{String.class, String[].class, long[].class}, "ann", new String[]{"bob", "cy"}, new long[]{1, 2});
        assertCall(manage.burnScore(new String[]{"ann"}, new long[]{4}, signer, null, null), signer, "burn",
                new Class<?>[]{String[].class, long[].class}, new String[]{"ann"}, new long[]{4});
        Transaction query = manage.queryScore("ann", signer, null, null);
        // queryScore builds a simulated transaction, like the property queries.
        assertTrue(query.isSimulate());
        assertCall(query, signer, "queryScore", new Class<?>[]{String.class}, "ann");
        assertCall(manage.grantPermission("ann", true, signer, null, null), signer, "grantPermission",
                new Class<?>[]{String.class, boolean.class}, "ann", true);

        // requestRandom has two shapes: three ints and a long, or two ints and a long array.
        assertCall(lottery.requestRandom(1, 10, 3, 99L, signer, null, null), signer, "requestRandom",
                new Class<?>[]{int.class, int.class, int.class, long.class}, 1, 10, 3, 99L);
        assertCall(lottery.requestRandom(1, 10, new long[]{5, 6}, signer, null, null), signer, "requestRandom",
                new Class<?>[]{int.class, int.class, long[].class}, 1, 10, new long[]{5, 6});
    }

    /**
     * Decodes the payload back into method, parameter types and values, and compares each. The
     * types are resolved through this class's loader, and the values are decoded as the expected
     * types rather than the ones in the payload.
     */
    private static void assertCall(Transaction tx, Account signer, String method, Class<?>[] types, Object... args) throws Exception {
        assertEquals(SCORE, tx.getTo());
        InvokeDirectlyParams params = InvokeDirectlyParams.decode(tx.getPayload());
        ClassLoader loader = BusinessTest.class.getClassLoader();
        assertEquals(method, params.getMethodName());
        assertArrayEquals(types, params.getParamTypes(loader));
        // JUnit compares Object arrays deeply, so array arguments such as new long[]{1, 2} are
        // matched by content.
        assertArrayEquals(args, params.getParams(types));
        // The signature must cover the UTF-8 bytes of getNeedHashString and recover exactly one
        // public key, the signer's.
        assertArrayEquals(new String[]{signer.getPublicKey()},
                Account.verify(tx.getNeedHashString().getBytes(StandardCharsets.UTF_8), ByteUtil.fromHex(tx.getSignature())));
    }

    /**
     * Decodes the messages of three refused calls. A missing property carries its id, while a
     * refused grant and a transfer by a non-owner carry -1.
     */
    @Test
    void failedCallMessagesDecodeToThePropertyId() throws Exception {
        TestChain chain = new TestChain();
        PropertyBusiness property = property(chain);
        // Nothing has been emitted, so asking for property 4242 fails.
        RequestException missing = assertThrows(RequestException.class,
                () -> TestChain.send(property, property.ownerOf(4242L, chain.deployer, null, null)));
        PropertyExceptionMessage decoded = PropertyExceptionMessage.decode(missing.getMessage());
        assertEquals(4242L, decoded.getErrorID());
        assertEquals("the property 4242 is not exist", decoded.getMessage());

        // The stranger holds no role, since only the deployer was granted one in property().
        Account stranger = chain.accounts.genAccount(Algo.SMRAW);
        RequestException refused = assertThrows(RequestException.class, () -> TestChain.send(property,
                property.grantPermission(stranger.getAddress(), PropertyBusiness.ROLE_APP, true, stranger, null, null)));
        assertEquals(-1L, PropertyExceptionMessage.decode(refused.getMessage()).getErrorID());

        Transaction emit = property.emitProperty(1L, chain.deployer.getAddress(), "meta", chain.deployer.getAddress(), null, null);
        emit.sign(chain.deployer);
        TestChain.send(property, emit);
        // Property 1 belongs to the deployer, so a transfer that names the stranger as from is
        // refused.
        RequestException notOwner = assertThrows(RequestException.class, () -> TestChain.send(property,
                property.transferFrom(stranger.getAddress(), chain.deployer.getAddress(), 1L, stranger, null, null)));
        decoded = PropertyExceptionMessage.decode(notOwner.getMessage());
        assertEquals(-1L, decoded.getErrorID());
        assertEquals("the property owner is not belong to from", decoded.getMessage());
    }

    /**
     * Traces the gas rules of the builders and of DataUtil.fidGas on transactions that are never
     * sent.
     */
    @Test
    void gasFallsBackToDefaultsAndIgnoresNegatives() throws Exception {
        TestChain chain = new TestChain();
        PropertyBusiness property = new PropertyBusiness(chain.manager, SCORE);
        // A null price and limit give the defaults 1001 and 1000000000.
        Transaction tx = property.ownerOf(1L, chain.deployer, null, null);
        assertEquals(1001L, tx.getGasPrice());
        assertEquals(1000000000L, tx.getGasLimit());

        // Explicit values are taken as given: 5 and 6.
        tx = property.publish(1L, "10", chain.deployer, 5L, 6L);
        assertEquals(5L, tx.getGasPrice());
        assertEquals(6L, tx.getGasLimit());
        // Negative values leave the earlier 5 and 6 in place.
        DataUtil.fidGas(tx, -1L, -2L);
        assertEquals(5L, tx.getGasPrice());
        assertEquals(6L, tx.getGasLimit());
        // Zero is not kept: both go back to the defaults, 1001 and 1000000000.
        DataUtil.fidGas(tx, 0L, 0L);
        assertEquals(1001L, tx.getGasPrice());
        assertEquals(1000000000L, tx.getGasLimit());
    }

    /**
     * Deploys three contract jars through CommonTool and reads each contract's name through the
     * business class made for it.
     */
    @Test
    void deployedContractsServeTheBusinessClasses() throws Exception {
        TestChain chain = new TestChain();
        Account deployer = chain.deployer;
        // Each deploy returns the new contract's address; the checks below only need the addresses
        // to differ.
        String property = CommonTool.deployContract(deployer, TestChain.jar("property"), ServiceManager.getContractService(chain.manager));
        String level = CommonTool.deployContract(deployer, TestChain.jar("level"), ServiceManager.getContractService(chain.manager));
        String blindBox = CommonTool.deployContract(deployer, TestChain.jar("blindbox"), ServiceManager.getContractService(chain.manager));
        assertNotEquals(property, level);
        assertNotEquals(level, blindBox);

        // LevelBusiness and BlindBoxBusiness fit in a PropertyBusiness array, so the loop calls
        // contractName and queryPermission through the same type.
        PropertyBusiness[] businesses = {new PropertyBusiness(chain.manager, property),
                new LevelBusiness(chain.manager, level), new BlindBoxBusiness(chain.manager, blindBox)};
        String[] names = {"business", "level", "blindBox"};
        for (int i = 0; i < businesses.length; i++) {
            // names[i] is the expected answer for businesses[i]; for example, the property jar
            // answers business.
            assertEquals(names[i], TestChain.call(businesses[i], businesses[i].contractName(deployer, null, null), String.class));
            // The deploy recorded its sender as the contract's deployer.
            assertEquals(0, (int) TestChain.call(businesses[i], businesses[i].queryPermission(deployer.getAddress(), deployer, null, null), Integer.class));
        }
    }
}
