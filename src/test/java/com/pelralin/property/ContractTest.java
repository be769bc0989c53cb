/*
 * Each test deploys one of three contract jars (property, level or blindbox) on a new TestChain
 * and drives it through the matching business class. setUp makes four accounts besides the
 * deployer, but nothing is deployed until a test calls deploy; biz and contract stay null until
 * then, so every helper depends on that call. Writes go through send, reads through call, which
 * decodes the receipt's ret, and fails, which requires a RequestException and returns its message.
 * Calls fills the gaps: it builds raw contract calls and gift beans that the business classes do
 * not offer.
 */
package com.pelralin.property;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.dralatia.contract.BaseInvoke;
import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.Algo;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.transaction.Transaction;

import com.pelralin.property.business.BaseBusiness;
import com.pelralin.property.business.BlindBoxBusiness;
import com.pelralin.property.business.LevelBusiness;
import com.pelralin.property.business.PropertyBusiness;
import com.pelralin.property.business.bean.GiftBean1;
import com.pelralin.property.business.bean.GiftBean2;
import com.pelralin.property.business.bean.GiftBean3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The three contracts driven through the business classes on the stand-in node. */
class ContractTest {
    /** Reaches BaseBusiness's bean builder, and builds the calls that the business classes lack. */
    static class Calls extends BaseBusiness {
        Calls(ProviderManager manager) {
            super(manager);
        }

        /**
         * Builds a transaction from a prepared invoke bean, such as a GiftBean, signed by the
         * given account.
         */
        Transaction bean(BaseInvoke<?, ?> bean, String contract, Account account) {
            return createTx(bean, contract, account, null, null);
        }

        /**
         * Builds a transaction from raw parameters, for contract methods that no business class
         * wraps, such as balanceOf or transferFrom with extra bytes.
         */
        Transaction call(InvokeDirectlyParams params, String contract, Account account) {
            return createTx(params, contract, account, null, null);
        }
    }

    private TestChain chain;
    private Calls calls;
    private PropertyBusiness biz;
    private String contract;
    private Account deployer, emitter, app, alice, bob;
    private String a, b;

    @BeforeEach
    void setUp() {
        chain = new TestChain();
        calls = new Calls(chain.manager);
        deployer = chain.deployer;
        emitter = chain.accounts.genAccount(Algo.SMRAW);
        app = chain.accounts.genAccount(Algo.SMRAW);
        alice = chain.accounts.genAccount(Algo.SMRAW);
        bob = chain.accounts.genAccount(Algo.SMRAW);
        a = alice.getAddress();
        b = bob.getAddress();
    }

    /** Deploys the contract, and grants emit to emitter and app to app when asked. */
    private void deploy(String kind, boolean grant) throws Exception {
        contract = chain.deploy(kind);
        // level and blindbox get their own subclasses, needed for merge and openBlindBox. Any
        // other kind gets PropertyBusiness.
        biz = kind.equals("level") ? new LevelBusiness(chain.manager, contract)
                : kind.equals("blindbox") ? new BlindBoxBusiness(chain.manager, contract)
                : new PropertyBusiness(chain.manager, contract);
        if (grant) {
            // Both grants are signed by the deployer, since only the deployer may grant. emitter
            // gets the emit role and app gets the app role.
            send(biz.grantPermission(emitter.getAddress(), PropertyBusiness.ROLE_EMIT, true, deployer, null, null));
            send(biz.grantPermission(app.getAddress(), PropertyBusiness.ROLE_APP, true, deployer, null, null));
        }
    }

    private String send(Transaction tx) throws RequestException {
        return TestChain.send(biz, tx);
    }

    private <T> T call(Transaction tx, Class<T> type) throws RequestException {
        return TestChain.call(biz, tx, type);
    }

    private String fails(Transaction tx) {
        return assertThrows(RequestException.class, () -> TestChain.send(biz, tx)).getMessage();
    }

    /** The emit builders return unsigned transactions. */
    private Transaction signed(Transaction tx, Account account) {
        tx.sign(account);
        return tx;
    }

    private void emit(long start, int count, String owner) throws RequestException {
        // Emits count consecutive ids from start, all owned by owner with meta "meta". The
        // transaction is signed by emitter, so it needs the grant from deploy.
        send(signed(biz.emitProperty(start, count, owner, "meta", emitter.getAddress(), null, null), emitter));
    }

    private String[] owners(long start, int count) throws RequestException {
        // Read as alice, who holds no role, which shows that reads need no permission.
        return call(biz.ownerOf(start, count, alice, null, null), String[].class);
    }

    private int permission(Account target) throws RequestException {
        return call(biz.queryPermission(target.getAddress(), alice, null, null), Integer.class);
    }

    @ParameterizedTest
    @ValueSource(strings = {"property", "level", "blindbox"})
    void jobsRunOnEachContract(String kind) throws Exception {
        deploy(kind, true);
        // Permission codes as read back: 0 for the deployer, 1 for the emit role, 2 for the app
        // role and -1 for no role.
        assertArrayEquals(new int[]{0, 1, 2, -1},
                new int[]{permission(deployer), permission(emitter), permission(app), permission(alice)});

        String e = emitter.getAddress();
        // The single, parallel-array and range forms of emitProperty create ids 1, then 2 and 3,
        // then 10 to 12.
        send(signed(biz.emitProperty(1L, a, "m1", e, null, null), emitter));
        send(signed(biz.emitProperty(new long[]{2, 3}, new String[]{a, b}, new String[]{"m2", "m3"}, e, null, null), emitter));
        emit(10, 3, a);
        assertEquals(a, call(biz.ownerOf(1, alice, null, null), String.class));
        assertArrayEquals(new String[]{a, a, b}, owners(1, 3));
        assertArrayEquals(new String[]{"m1", "m2", "m3"}, call(biz.queryMeta(1, 3, alice, null, null), String[].class));

        // In order: alice moves 1 to bob and moves 10 and 11 to bob. bob sends 10 back with an
        // extra byte argument, then gifts 11 back. app moves 12 from alice to bob without owning
        // it. That gives ids 1 to 3 as b, a, b and ids 10 to 12 as a, a, b.
        send(biz.transferFrom(a, b, 1, alice, null, null));
        send(biz.transferFrom(a, new String[]{b, b}, new long[]{10, 11}, alice, null, null));
        send(calls.call(new InvokeDirectlyParams.ParamBuilder("transferFrom").addString(b).addString(a).addlong(10)
                .addObject(byte[].class, new byte[]{7}).build(), contract, bob));
        send(biz.gift(b, a, 11, bob, 0, null, null));
        send(biz.transferFrom(a, b, 12, app, null, null));
        assertArrayEquals(new String[]{b, a, b}, owners(1, 3));
        assertArrayEquals(new String[]{a, a, b}, owners(10, 3));

        // The single, parallel-array and range forms of publish, all signed by app, which holds
        // the app role.
        send(biz.publish(1, "5", app, null, null));
        send(biz.publish(new long[]{2, 3}, new String[]{"6", "7"}, app, null, null));
        send(biz.publish(10, 3, "8", app, null, null));

        String name = kind.equals("property") ? "business" : kind.equals("level") ? "level" : "blindBox";
        assertEquals(name, call(biz.contractName(alice, null, null), String.class));
        // balanceOf, getApproved and isApprovedForAll are called raw, and for these inputs they
        // are expected to give -1, null and false on every kind.
        assertEquals(-1L, call(calls.call(new InvokeDirectlyParams.ParamBuilder("balanceOf").addString(a).build(),
                contract, alice), Long.class));
        assertNull(call(calls.call(new InvokeDirectlyParams.ParamBuilder("getApproved").addlong(1).build(),
                contract, alice), String.class));
        assertEquals(false, call(calls.call(new InvokeDirectlyParams.ParamBuilder("isApprovedForAll")
                .addString(a).addString(b).build(), contract, alice), Boolean.class));

        // Each contract kind has its own gift bean. Here bob gives property 1 back to alice, which
        // restores owners [a, a, b].
        BaseInvoke<?, ?> bean = kind.equals("property") ? new GiftBean1(b, a, 1)
                : kind.equals("blindbox") ? new GiftBean2(b, a, 1) : new GiftBean3(b, a, 1);
        send(calls.bean(bean, contract, bob));
        assertArrayEquals(new String[]{a, a, b}, owners(1, 3));
    }

    @Test
    void levelMergesAndStoresOriginsOnlyOnce() throws Exception {
        deploy("level", true);
        LevelBusiness level = (LevelBusiness) biz;
        emit(1, 3, a);
        send(level.merge(new long[][]{{1, 2}}, new String[]{"T"}, app, null, null));
        assertEquals("T", call(level.queryMergeTarget(2, alice, null, null), String.class));
        assertEquals("0000000000000000000000000000000000000000", owners(1, 1)[0]);
        // The batch lists 3 before 2, yet it fails on the already-merged 2. The next assertion
        // shows that 3 was not merged either, so the failed batch made no change.
        assertEquals("the property 2 has been merged",
                fails(level.merge(new long[][]{{3}, {2}}, new String[]{"U", "V"}, app, null, null)));
        assertEquals("the property 3 has not been merged", fails(level.queryMergeTarget(3, alice, null, null)));

        // The origin target can be stored only once per property; the second attempt for 3 is
        // refused.
        send(level.mergeOrigin(new long[]{3}, new String[]{"S"}, app, null, null));
        assertEquals("S", call(level.queryOriginTarget(3, alice, null, null), String.class));
        assertEquals("the property 3 has stored origin properties",
                fails(level.mergeOrigin(new long[]{3}, new String[]{"W"}, app, null, null)));
    }

    @Test
    void blindBoxOpensOnlyForAppHolders() throws Exception {
        deploy("blindbox", true);
        BlindBoxBusiness box = (BlindBoxBusiness) biz;
        emit(1, 2, a);
        String[] tos = {b, emitter.getAddress()};
        // alice owns both boxes but holds no app role, so she is refused. app succeeds, and each
        // id goes to the address at the same index in tos.
        assertEquals("the account has no permission to transfer",
                fails(box.openBlindBox(a, tos, new long[]{1, 2}, alice, null, null)));
        send(box.openBlindBox(a, tos, new long[]{1, 2}, app, null, null));
        assertArrayEquals(tos, owners(1, 2));
    }

    @Test
    void onlyTheDeployerGrantsAndRevokes() throws Exception {
        // No grants are made here, so only the deployer holds a role.
        deploy("property", false);
        String noGrant = "the account has no permission to grant permission";
        assertEquals(noGrant, fails(biz.grantPermission(a, PropertyBusiness.ROLE_EMIT, true, alice, null, null)));
        assertEquals("invalid permission type", fails(biz.grantPermission(a, 3, true, deployer, null, null)));

        send(biz.grantPermission(a, PropertyBusiness.ROLE_EMIT, true, deployer, null, null));
        send(biz.grantPermission(b, PropertyBusiness.ROLE_APP, true, deployer, null, null));
        // Holding the app role does not let bob revoke it; granting and revoking stay with the
        // deployer.
        assertEquals(noGrant, fails(biz.grantPermission(b, PropertyBusiness.ROLE_APP, false, bob, null, null)));
        assertEquals(1, permission(alice));
        // Passing false revokes the role, and both accounts read back -1 afterwards.
        send(biz.grantPermission(a, PropertyBusiness.ROLE_EMIT, false, deployer, null, null));
        send(biz.grantPermission(b, PropertyBusiness.ROLE_APP, false, deployer, null, null));
        assertArrayEquals(new int[]{-1, -1}, new int[]{permission(alice), permission(bob)});
        assertEquals("the account has no permission to emit",
                fails(signed(biz.emitProperty(1L, a, "m", a, null, null), alice)));
    }

    @Test
    void emitPublishAndTransferNeedTheirRights() throws Exception {
        deploy("property", true);
        // The app role does not include emitting.
        assertEquals("the account has no permission to emit",
                fails(signed(biz.emitProperty(1L, a, "m", app.getAddress(), null, null), app)));
        emit(1, 2, a);
        // Each right is separate: emitter cannot publish, and bob can neither transfer nor gift
        // alice's property 1.
        assertEquals("the account has no permission to publish", fails(biz.publish(1, "5", emitter, null, null)));
        assertEquals("the account has no permission to transfer", fails(biz.transferFrom(a, b, 1, bob, null, null)));
        assertEquals("the account has no permission to transfer", fails(biz.gift(a, b, 1, bob, 0, null, null)));
        assertEquals("the property owner is not belong to from", fails(biz.transferFrom(b, a, 1, bob, null, null)));
        // Id 3 is new but 1 already exists, so the batch fails. The ownerOf check below shows that
        // 3 was not created either.
        assertEquals("the property 1 already exists", fails(signed(
                biz.emitProperty(new long[]{3, 1}, new String[]{a, a}, new String[]{"m", "m"}, emitter.getAddress(), null, null),
                emitter)));
        assertEquals("the property 3 is not exist", fails(biz.ownerOf(3, alice, null, null)));
    }

    @Test
    void rangeAndArgumentGuards() throws Exception {
        deploy("property", true);
        String illegal = "the param count is illegal";
        // Ranges must end below Long.MAX_VALUE. Start MAX-2 with count 2 and start MAX-1 with
        // count 1 both reach MAX and are refused, while start MAX-3 with count 2 ends at MAX-1 and
        // is accepted.
        assertEquals(illegal, fails(biz.ownerOf(Long.MAX_VALUE - 2, 2, alice, null, null)));
        assertEquals(illegal, fails(biz.queryMeta(Long.MAX_VALUE - 2, 2, alice, null, null)));
        assertEquals(illegal, fails(signed(biz.emitProperty(Long.MAX_VALUE - 1, 1, a, "m", emitter.getAddress(), null, null), emitter)));
        assertEquals(illegal, fails(biz.publish(Long.MAX_VALUE - 1, 1, "5", app, null, null)));
        // One address for two ids is refused, because the arrays must have equal length.
        assertEquals(illegal, fails(biz.transferFrom(a, new String[]{b}, new long[]{1, 2}, alice, null, null)));
        // An empty owner address and an empty price are each refused with their own message.
        assertEquals("the emit param is illegal", fails(signed(biz.emitProperty(1L, "", "m", emitter.getAddress(), null, null), emitter)));
        assertEquals("the param price is illegal", fails(biz.publish(1, "", app, null, null)));
        emit(Long.MAX_VALUE - 3, 2, a);
        assertArrayEquals(new String[]{a, a}, owners(Long.MAX_VALUE - 3, 2));
    }

    @Test
    void failedBatchTransferChangesNothing() throws Exception {
        deploy("property", true);
        emit(1, 3, a);
        // Ids 1 and 2 exist but 9 does not. The whole batch fails, and all three properties stay
        // with alice.
        assertEquals("the property 9 is not exist",
                fails(biz.transferFrom(a, new String[]{b, b, b}, new long[]{1, 2, 9}, alice, null, null)));
        assertArrayEquals(new String[]{a, a, a}, owners(1, 3));
    }
}
