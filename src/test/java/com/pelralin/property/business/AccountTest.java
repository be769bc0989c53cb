/*
 * Each test builds its own TestChain and checks one area of the account side. That covers the JSON
 * round trip of plain and DID accounts, DID registration, balances that start from a genesis
 * alloc, and transfers co-signed by a withholding participant. The last two tests call pure
 * helpers with no node: BusinessUtil's seed and long conversions, and Participant's Base64 wire
 * form.
 */
package com.pelralin.property.business;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.Algo;
import cn.dralatia.sdk.account.DIDAccount;
import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.transaction.Participant;
import cn.dralatia.sdk.transaction.Transaction;

import com.google.gson.Gson;
import com.pelralin.property.TestChain;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Accounts, DID registration, balances, co-signed transfers and the helpers they rest on.
 */
class AccountTest {

    @Test
    void accountsRoundTripThroughJson() {
        AccountBusiness accounts = new TestChain().accounts;
        // Giving a name yields a DID account whose address starts with "did:" and ends with
        // ":alice". It wraps a plain account, which is compared separately after the round trip.
        Account did = accounts.generateAccount(Algo.SMRAW, "alice");
        assertTrue(did.getAddress().startsWith("did:") && did.getAddress().endsWith(":alice"));

        Account back = accounts.accountFromJson(did.toJson());
        DIDAccount restored = assertInstanceOf(DIDAccount.class, back);
        assertEquals(did.getAddress(), restored.getAddress());
        assertEquals(((DIDAccount) did).getAccount().toJson(), restored.getAccount().toJson());

        Account plain = accounts.genAccount(Algo.SMRAW);
        // Reading a plain account's JSON with a password is expected to give back an account with
        // the same address, key and JSON.
        Account withPassword = accounts.accountFromJson(plain.toJson(), "password");
        assertEquals(plain.getAddress(), withPassword.getAddress());
        assertEquals(plain.getPublicKey(), withPassword.getPublicKey());
        assertEquals(plain.toJson(), withPassword.toJson());
    }

    @Test
    void registersDidOnceEach() throws RequestException {
        AccountBusiness accounts = new TestChain().accounts;
        Account alice = accounts.generateAccount(Algo.SMRAW, "alice");
        // alice is registered with her own address in the list, and bob is registered through a
        // separate payer account. Registering alice a second time must fail with "already exists".
        Transaction tx = accounts.registerAccountTx(alice, new String[]{alice.getAddress()});
        accounts.registerAccount(tx).polling();

        Account bob = accounts.generateAccount(Algo.SMRAW, "bob");
        Account payer = accounts.genAccount(Algo.SMRAW);
        accounts.registerAccountNew(bob, null, payer, null, null).polling();

        Transaction again = accounts.registerAccountTx(alice, null);
        RequestException refused = assertThrows(RequestException.class, () -> accounts.registerAccount(again).polling());
        assertTrue(refused.getMessage().contains("already exists"), refused.getMessage());
    }

    @Test
    void transfersBalanceFromGenesisAlloc() throws Exception {
        Account rich = Account.generate(Algo.SMRAW);
        Account poor = Account.generate(Algo.SMRAW);
        // The genesis file is written to the working directory before the TestChain is created, so
        // the new node allocates 1000 to rich. The finally block deletes it once the node exists,
        // even if creation throws.
        File genesis = new File("genesis.toml");
        try (Writer out = new FileWriter(genesis)) {
            out.write("[genesis]\nchain_id = \"balances\"\n\n[genesis.alloc]\n\"" + rich.getAddress() + "\" = \"1000\"\n");
        }
        AccountBusiness accounts;
        try {
            accounts = new TestChain().accounts;
        } finally {
            genesis.delete();
        }
        assertEquals(BigInteger.valueOf(1000), accounts.getBalance(rich.getAddress()));
        assertEquals(BigInteger.ZERO, accounts.getBalance(poor.getAddress()));

        accounts.transFormBalance(rich.getAddress(), poor.getAddress(), 300, rich, null, null).polling();
        assertEquals(BigInteger.valueOf(700), accounts.getBalance(rich.getAddress()));
        assertEquals(BigInteger.valueOf(300), accounts.getBalance(poor.getAddress()));

        // poor holds 300, so sending 301 is refused with a message about balance, and the check
        // below shows poor's balance unchanged.
        RequestException refused = assertThrows(RequestException.class,
                () -> accounts.transFormBalance(poor.getAddress(), rich.getAddress(), 301, poor, null, null).polling());
        assertTrue(refused.getMessage().contains("balance"), refused.getMessage());
        assertEquals(BigInteger.valueOf(300), accounts.getBalance(poor.getAddress()));
    }

    @Test
    void transfersCoSignedByParticipant() throws Exception {
        TestChain chain = new TestChain();
        PropertyBusiness property = new PropertyBusiness(chain.manager, chain.deploy("property"));
        Account owner = chain.accounts.genAccount(Algo.SMRAW);
        Account withholding = chain.accounts.genAccount(Algo.SMRAW);
        String to = chain.accounts.genAccount(Algo.SMRAW).getAddress();
        String deployer = chain.deployer.getAddress();
        // The deployer grants itself the emit role, then emits ids 1 to 4 to owner, signing the
        // unsigned emit transaction itself.
        TestChain.send(property, property.grantPermission(deployer, PropertyBusiness.ROLE_EMIT, true, chain.deployer, null, null));
        Transaction emit = property.emitProperty(1L, 4, owner.getAddress(), "meta", deployer, null, null);
        emit.sign(chain.deployer);
        TestChain.send(property, emit);

        // Each transfer is signed by owner and by the withholding account. Ids 1 to 3 move to,
        // while 4 stays with owner.
        TestChain.send(property, property.transferFromParticipant(owner.getAddress(), to, 1L, owner, withholding, null, null));
        TestChain.send(property, property.transferFromParticipant(owner.getAddress(), new String[]{to, to}, new long[]{2, 3}, owner, withholding, null, null));
        assertArrayEquals(new String[]{to, to, to, owner.getAddress()},
                TestChain.call(property, property.ownerOf(1L, 4, owner, null, null), String[].class));

        Transaction tampered = property.transferFromParticipant(owner.getAddress(), to, 4L, owner, withholding, null, null);
        byte[] signature = ByteUtil.fromHex(tampered.getSignature());
        // Flipping the lowest bit of the signature's last byte makes the transaction fail with a
        // signature error, and property 4 keeps its owner.
        signature[signature.length - 1] ^= 1;
        tampered.setSignature(ByteUtil.toHex(signature));
        RequestException refused = assertThrows(RequestException.class, () -> TestChain.send(property, tampered));
        assertTrue(refused.getMessage().contains("signature"), refused.getMessage());
        assertEquals(owner.getAddress(), TestChain.call(property, property.ownerOf(4L, owner, null, null), String.class));
    }

    @Test
    void seedIsKeccakOfBigEndianLongs() {
        KeccakDigest keccak = new KeccakDigest(256);
        byte[] input = {0, 0, 0, 0, 0, 0, 0, 1, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe};
        keccak.update(input, 0, input.length);
        byte[] hash = new byte[32];
        keccak.doFinal(hash, 0);
        // The expected seed is Keccak-256 of the 16 input bytes. Its first 8 bytes are read as a
        // signed big-endian long, and the absolute value of that long is taken.
        long expected = Math.abs(new BigInteger(Arrays.copyOf(hash, 8)).longValue());
        assertEquals(expected, BusinessUtil.createSeed(1, -2));
        // Swapping the arguments changes the hashed bytes and so the seed.
        assertNotEquals(BusinessUtil.createSeed(1, -2), BusinessUtil.createSeed(-2, 1));

        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 1}, BusinessUtil.long2bytes(1));
        assertEquals(Long.MIN_VALUE + 5, BusinessUtil.bytes2long(BusinessUtil.long2bytes(Long.MIN_VALUE + 5)));
        // bytes2long reads the first 8 bytes and ignores the rest; fewer than 8 bytes throws.
        assertEquals(1L, BusinessUtil.bytes2long(new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 9}));
        assertThrows(IndexOutOfBoundsException.class, () -> BusinessUtil.bytes2long(new byte[7]));

        assertArrayEquals(new Long[]{3L, -4L}, BusinessUtil.convertLongArray(new long[]{3, -4}));
        assertArrayEquals(new Long[][]{{1L}, {}, {2L, 3L}}, BusinessUtil.convertLongArrays(new long[][]{{1}, {}, {2, 3}}));
        // A null inner array is not skipped; converting it throws NullPointerException.
        assertThrows(NullPointerException.class, () -> BusinessUtil.convertLongArrays(new long[][]{null}));
    }

    @Test
    void participantWireFormRoundTrips() {
        Gson gson = new Gson();
        String hex = Account.generate(Algo.SMRAW).getAddress();
        String did = "did:dralatia:local:bob";
        // convert Base64-encodes each withholding entry from its UTF-8 bytes, and parseBase64
        // decodes it again. The initiator comes back without its "0x" prefix.
        Participant wire = Participant.convert(new Participant("0x" + hex, did));
        assertEquals(Base64.getEncoder().encodeToString(did.getBytes(StandardCharsets.UTF_8)),
                wire.getWithholding()[0]);

        Participant back = Participant.parseBase64(gson.toJson(wire));
        assertEquals(hex, back.getInitiator());
        assertArrayEquals(new String[]{did}, back.getWithholding());

        // The conversion also works with the DID as initiator and the hex address as withholding.
        Participant swapped = Participant.parseBase64(gson.toJson(Participant.convert(new Participant(did, hex))));
        assertEquals(did, swapped.getInitiator());
        assertArrayEquals(new String[]{hex}, swapped.getWithholding());

        assertNull(Participant.convert(null));
        String two = "{\"initiator\":\"" + wire.getInitiator() + "\",\"withholding\":[\"AQ==\",\"Ag==\"]}";
        // parseBase64 refuses JSON that has two withholding entries.
        assertThrows(UnsupportedOperationException.class, () -> Participant.parseBase64(two));
    }
}
