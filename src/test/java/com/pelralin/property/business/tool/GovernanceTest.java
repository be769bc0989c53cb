/*
 * Writes genesis.toml and genesis.txt once through DeployTool.createGenesis before all tests,
 * keeps their lines in static lists that both tests read, and deletes the files after all tests.
 * The first test reads the TOML as text and matches it against the keys saved in genesis.txt:
 * chain id, alloc lines, the DID array, 10000 properties, and the contract code and time on the
 * last two lines. The second test needs a running node whose genesis accounts are those keys. It
 * grants a role through RBACTool, checks which transfers to the zero address pass, and shows that
 * one vote does not pass a proposal.
 */
package com.pelralin.property.business.tool;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.Algo;
import cn.dralatia.sdk.account.DIDAccount;
import cn.dralatia.sdk.bvm.operate.PermissionOperation;
import cn.dralatia.sdk.bvm.operate.ProposalOperation;
import cn.dralatia.sdk.common.utils.ByteUtil;
import cn.dralatia.sdk.common.utils.Encoder;
import cn.dralatia.sdk.common.utils.FileUtil;
import cn.dralatia.sdk.did.DIDDocument;
import cn.dralatia.sdk.exception.RequestException;
import cn.dralatia.sdk.provider.DefaultHttpProvider;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.service.ConfigService;
import cn.dralatia.sdk.service.ContractService;
import cn.dralatia.sdk.service.ServiceManager;
import cn.dralatia.sdk.transaction.TxVersion;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelralin.property.TestChain;
import com.pelralin.property.business.AccountBusiness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The genesis files, then governance on a node started from them. */
class GovernanceTest {
    /**
     * Un-escapes the quoted TOML items and parses the JSON inside them.
     */
    private static final Gson GSON = new Gson();
    /**
     * The zero address; below, only the granted account's transfer to it is accepted.
     */
    private static final String ZERO = "0x0000000000000000000000000000000000000000";
    private static List<String> toml;
    private static List<String> txt;

    @BeforeAll
    static void writeGenesis() throws Exception {
        // 3 asks for three genesis accounts and 2 for two DIDs, so the tests expect three alloc
        // lines and key lines and two DID documents. The first time becomes contract_time; the
        // second becomes every property's createTime.
        DeployTool.createGenesis("govchain", "2023-05-01 08:00:00", 3, 2, TestChain.jar("property"), "2023-05-02 08:00:00");
        // DeployTool writes with the default charset.
        toml = Files.readAllLines(Paths.get("genesis.toml"), Charset.defaultCharset());
        txt = Files.readAllLines(Paths.get("genesis.txt"), Charset.defaultCharset());
    }

    @AfterAll
    static void deleteGenesis() {
        new File("genesis.toml").delete();
        new File("genesis.txt").delete();
    }

    /** The lines of the TOML array opened by the line start, without the tab and trailing comma. */
    private static List<String> array(String start) {
        List<String> items = new ArrayList<>();
        // Scans from the line after start up to the first line that is exactly ], so the array's
        // closing bracket must stand alone on its line.
        for (int i = toml.indexOf(start) + 1; !toml.get(i).equals("]"); i++) {
            String item = toml.get(i).trim();
            // Every item, the last one included, must end in one trailing comma. Dropping it
            // leaves a JSON string literal, which GSON turns back into the raw text.
            items.add(GSON.fromJson(item.substring(0, item.length() - 1), String.class));
        }
        return items;
    }

    /** The genesis account JSONs: the lines after the first header of genesis.txt up to a blank line. */
    private static String[] genesisAccounts() {
        // Index 0 holds the header, so with three accounts the blank line sits at index 4 and
        // subList(1, 4) gives indices 1 to 3. A file without a blank line makes indexOf return -1,
        // and subList then throws.
        return txt.subList(1, txt.indexOf("")).toArray(new String[0]);
    }

    @Test
    void createGenesisWritesChainAllocDidsPropertiesAndCode() throws Exception {
        assertEquals("[genesis]", toml.get(0));
        assertEquals("chain_id = \"govchain\"", toml.get(1));

        String[] keys = genesisAccounts();
        assertEquals(3, keys.length);
        // The alloc lines follow their header in the same order as the accounts in genesis.txt,
        // each with a balance of 1000000000.
        int alloc = toml.indexOf("[genesis.alloc]");
        for (int i = 0; i < keys.length; i++) {
            assertEquals("\"" + Account.fromJson(keys[i]).getAddress() + "\" = \"1000000000\"", toml.get(alloc + 1 + i));
        }

        List<String> dids = array("did = [");
        assertEquals(2, dids.size());
        for (int i = 0; i < dids.size(); i++) {
            DIDDocument doc = GSON.fromJson(dids.get(i), DIDDocument.class);
            // The genesis.txt layout, counted with three accounts: DID 0's account JSON is at
            // index 8 and its inner account at 9, and DID 1's are at 11 and 12, three lines apart.
            DIDAccount did = (DIDAccount) Account.fromJson(txt.get(keys.length + 5 + 3 * i));
            assertEquals("did:dralatia:govchain:Genesis_Owner" + i, doc.getDid());
            // A DID account's address is the DID string itself.
            assertEquals(did.getAddress(), doc.getDid());
            assertEquals(did.getPublicKey(), doc.getPublicKey().getKey());
            assertEquals(did.getAccount().toJson(), txt.get(keys.length + 6 + 3 * i));
        }

        List<String> properties = array("accounts = [");
        assertEquals(10000, properties.size());
        // Each property's owner is the hex of the UTF-8 bytes of the first DID, not an address.
        String owner = ByteUtil.toHex("did:dralatia:govchain:Genesis_Owner0".getBytes(StandardCharsets.UTF_8));
        // Times are stored in nanoseconds: epoch milliseconds times 1000000, parsed by
        // SimpleDateFormat in the default time zone.
        long nftTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2023-05-02 08:00:00").getTime() * 1000000L;
        Set<String> ids = new HashSet<>();
        for (String json : properties) {
            JsonObject p = GSON.fromJson(json, JsonObject.class);
            ids.add(p.get("entityID").getAsString());
            assertEquals(owner, p.get("owner").getAsString());
            assertEquals(nftTime, p.get("createTime").getAsLong());
        }
        // Ids are the base64 of the 8-byte big-endian id. With 10000 items counted above, removing
        // each of 1 to 10000 from the set proves the ids are exactly 1 to 10000, with no
        // duplicates.
        for (long id = 1; id <= 10000; id++) {
            assertTrue(ids.remove(ByteUtil.base64(ByteUtil.longToBytes(id))), "id " + id);
        }
        // One sampled property's metadata must name a particular image file.
        assertTrue(GSON.fromJson(properties.get(1000), JsonObject.class).get("metaData").getAsString()
                .contains("c035f64340d328d04d7acfaabf115ce7.jpg"));

        // The expected code is the SDK's deploy encoding of the same jar for transaction version
        // 3.1, minus its first eight characters.
        String code = Encoder.encodeDeployJar(FileUtil.readFileAsStream(TestChain.jar("property")),
                TxVersion.convertTxVersion("3.1")).substring("fefffbcd".length());
        int end = toml.size();
        assertEquals("contract_code = \"" + code + "\"", toml.get(end - 2));
        // The first time given to createGenesis, converted to nanoseconds like the properties'
        // createTime.
        long createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2023-05-01 08:00:00").getTime() * 1000000L;
        assertEquals("contract_time = " + createTime, toml.get(end - 1));
    }

    @Test
    void rbacGrantsRoleThenFiltersTransfersToZeroAddress() throws Exception {
        // A node created after the genesis file, so its genesis accounts are the alloc's.
        String url = "http://localhost:8081/governance";
        // One SDK client for the local node, shared by AccountBusiness and the config and contract
        // services.
        ProviderManager manager = ProviderManager.createManager(new DefaultHttpProvider.Builder().setUrl(url).build());
        AccountBusiness accounts = new AccountBusiness(manager);
        ConfigService config = ServiceManager.getConfigService(manager);
        ContractService contracts = ServiceManager.getContractService(manager);
        String[] keys = genesisAccounts();
        Account genesis = Account.fromJson(keys[0]);
        Account grantee = accounts.genAccount(Algo.SMRAW);

        // Run with every genesis key. Afterwards the role accountManager exists and the fresh
        // account may send to the zero address, as the checks below show.
        RBACTool.rbac(url, keys, grantee.getAddress());

        assertTrue(config.getAllRoles().send().getRoles().contains("accountManager"));
        // Funds the grantee with 1000 so it can pay the 1 it sends below.
        accounts.transFormBalance(genesis.getAddress(), grantee.getAddress(), 1000, genesis, null, null).polling();
        // The genesis account, which was not granted the role, is refused.
        assertThrows(RequestException.class,
                () -> accounts.transFormBalance(genesis.getAddress(), ZERO, 1, genesis, null, null).polling());
        accounts.transFormBalance(grantee.getAddress(), ZERO, 1, grantee, null, null).polling();
        // The zero address ends at exactly 1, so the node must start with a zero balance there; a
        // node reused from an earlier run would fail this check.
        assertEquals(BigInteger.ONE, accounts.getBalance(ZERO));

        // One yes vote of three genesis accounts is no majority: execute fails and changes nothing.
        RBACTool.invokeBVMContract(new ProposalOperation.ProposalBuilder().createForPermission(
                new PermissionOperation.PermissionBuilder().createRole("auditor").build()).build(),
                genesis, contracts);
        // The node's current proposal is the one just created; its id drives both the vote and the
        // execute.
        int id = config.getProposal().send().getProposal().getId();
        RBACTool.invokeBVMContract(new ProposalOperation.ProposalBuilder().vote(id, true).build(),
                genesis, contracts);
        RequestException refused = assertThrows(RequestException.class, () -> RBACTool.invokeBVMContract(
                new ProposalOperation.ProposalBuilder().execute(id).build(), genesis, contracts));
        // The refusal names the majority rule, and the role it would have created is still
        // missing.
        assertTrue(refused.getMessage().contains("more than half"), refused.getMessage());
        assertFalse(config.getAllRoles().send().getRoles().contains("auditor"));
    }
}
