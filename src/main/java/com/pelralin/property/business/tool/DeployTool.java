/*
 * Generates a chain's genesis setup as two files in the working directory: genesis.toml with the
 * config and genesis.txt with the JSON of every generated account. createGenesis creates the
 * voting and DID accounts, then writes the TOML in section order: chain_id and the did array under
 * [genesis], balances under [genesis.alloc], then ten thousand property entries and the encoded
 * contract under [genesis.property]. The first DID account owns every property entry. print and
 * splitLine only add console headings between the steps.
 */
package com.pelralin.property.business.tool;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.account.Algo;
import cn.dralatia.sdk.account.DIDAccount;
import cn.dralatia.sdk.common.utils.Encoder;
import cn.dralatia.sdk.common.utils.FileUtil;
import cn.dralatia.sdk.did.DIDDocument;
import cn.dralatia.sdk.did.DIDPublicKey;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.service.AccountService;
import cn.dralatia.sdk.service.ServiceManager;
import cn.dralatia.sdk.transaction.TxVersion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployTool {
    public static void print(String s) {
        System.out.printf("\n====== %s ======\n", s);
    }

    public static void splitLine() {
        System.out.println("\n-----------------------------------------------------------------");
    }

    /**
     * createTimeStr and createNFTTime must match yyyy-MM-dd HH:mm:ss, or parse throws
     * ParseException. genesisDIDNumber must be at least 1, because the first DID account owns all
     * property entries and get(0) throws IndexOutOfBoundsException on an empty list. Both files
     * are truncated and rewritten on each run.
     */
    public static void createGenesis(String chainID, String createTimeStr, int genesisNumber, int genesisDIDNumber, String contractJarPath, String createNFTTime) throws Exception {
        File toml = new File("./genesis.toml");
        toml.createNewFile();
        BufferedWriter tomlOut = new BufferedWriter(new FileWriter(toml));
        tomlOut.write("[genesis]\n");

        File genesisFile = new File("./genesis.txt");
        genesisFile.createNewFile();
        BufferedWriter genesisFileOut = new BufferedWriter(new FileWriter(genesisFile));

        ProviderManager emptyManager = ProviderManager.emptyManager();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        // 创世账户余额
        long genesisAccountBalance = 1000000000;
        // create time ns 10^-9, ms*10^6
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = formatter.parse(createTimeStr);
        // Parsing uses the JVM's default time zone. An instant of 1000 ms becomes 1000 * 1,000,000
        // = 1,000,000,000, and Math.pow gives exactly 1.0E6, so the cast loses nothing.
        long createTime = date.getTime() * (long) Math.pow(10, 6);

        // 设置chainID、accountService
        emptyManager.setChainID(chainID);
        AccountService accountService = ServiceManager.getAccountService(emptyManager);

        print("chainID and createTime");
        tomlOut.write("chain_id = \"" + chainID + "\"\n");
        System.out.println("chainID: " + chainID);
        System.out.println("createTime: " + createTime);

        // genesis account
        List<String> genesisAccountList = new ArrayList<>();
        System.out.println("创建genesis账户，初始权限账户");
        List<Account> genesisAccounts = new ArrayList<>();
        for (int i = 0; i < genesisNumber; i++) {
            Account account = accountService.genAccount(Algo.SMRAW);
            genesisAccounts.add(account);
        }
        // Apart from the console output, genesis.txt is the only place the generated account JSON
        // is saved; the TOML receives only addresses and DID documents.
        genesisFileOut.write("创世账户秘钥，用于投票管理\n");
        print("genesis account json");
        for (Account account : genesisAccounts) {
            genesisFileOut.write(account.toJson() + "\n");
            System.out.println(account.toJson());
        }
        print("genesis account config");
        for (Account account : genesisAccounts) {
            // Each voting account yields a line such as "<address>" = "1000000000", with the
            // balance quoted as a string. The lines are held until [genesis.alloc] is written,
            // since the did array must come first under [genesis].
            String s = "\"" + account.getAddress() + "\" = \"" + genesisAccountBalance + "\"";
            genesisAccountList.add(s);
            System.out.println(s);
        }
        genesisFileOut.write("\n\n\n");

        // genesis did
        splitLine();
        tomlOut.write("did = [\n");
        genesisFileOut.write("创世did账户私钥，第一个账户用于部署创世合约，其余为创世did账户(did账户包含真实的accountJson)\n");
        System.out.println("创建genesis_did账户，第一个账户用于部署创世合约，其余为创世did账户");
        String suffix = "Genesis_Owner";
        List<Account> didAccounts = new ArrayList<>();
        print("genesis did config");
        for (int i = 0; i < genesisDIDNumber; i++) {
            // Names are the suffix plus the loop index, so three accounts get Genesis_Owner0,
            // Genesis_Owner1 and Genesis_Owner2.
            Account account = accountService.genDIDAccount(Algo.SMRAW, suffix + i);
            didAccounts.add(account);
            DIDDocument didDocument = new DIDDocument(account.getAddress(), DIDPublicKey.getPublicKeyFromAccount(account), null);
            tomlOut.write("\t");
            // Serializing twice turns the document's JSON into one quoted, escaped string, so each
            // did element is a TOML string holding the JSON rather than an inline table. TOML
            // accepts the trailing comma after the last element.
            tomlOut.write(gson.toJson(gson.toJson(didDocument)));
            tomlOut.write(",\n");
            System.out.println(gson.toJson(gson.toJson(didDocument)));
        }
        print("genesis did account json");
        for (Account account : didAccounts) {
            // The cast needs genDIDAccount to return a DIDAccount. Its inner account JSON follows
            // on the next line, and a blank line separates each pair.
            DIDAccount didAccount = (DIDAccount) account;
            genesisFileOut.write(account.toJson());
            genesisFileOut.write("\n");
            genesisFileOut.write(didAccount.getAccount().toJson());
            genesisFileOut.write("\n\n");
            System.out.println(account.toJson());
            System.out.println(didAccount.getAccount().toJson());
            System.out.println();
        }
        tomlOut.write("]\n\n");
        Account firstAccount = didAccounts.get(0);

        splitLine();
        tomlOut.write("[genesis.alloc]\n");
        for (String s : genesisAccountList) {
            tomlOut.write(s + "\n");
        }

        tomlOut.write("\n");
        tomlOut.write("[genesis.property]\n");

        Date nftDate = formatter.parse(createNFTTime);
        long nftTime = nftDate.getTime() * (long) Math.pow(10, 6);

        tomlOut.write("accounts = [\n");
        // 资产配置
        String meta = "{\"name\":\"示例科技创世LOGO\",\"projectName\":\"示例数藏创世\",\"artist\":\"北京示例科技有限公司\",\"publisher\":\"北京示例科技有限公司\",\"minter\":\"北京示例科技有限公司\",\"description\":\"天地虹洞固无端涯\",\"tags\":\"#创世区块#LOGO#示例\",\"url\":\"file/475dacee48088ff3f4a6183962cb109f.jpg\"}";
        // The map is parsed once and reused by all four batches. Only url is replaced per batch,
        // so every entry shares the other metadata fields.
        Map<String, String> map = gson.fromJson(meta, HashMap.class);
        System.out.println(map);
        int firstBatchSize = 1000;
        print("create genesis property account " + firstBatchSize);
        // Entity IDs are contiguous across the batches: 1 to 1000 here, then offsets 1000, 3000
        // and 6000 give 1001 to 3000, 3001 to 6000 and 6001 to 10000. A batch size changed without
        // its offset would repeat or skip IDs.
        for (int i = 1; i <= firstBatchSize; i++) {
            map.put("url", "file/475dacee48088ff3f4a6183962cb109f.jpg");
            PropertyAccount property = new PropertyAccount(i, nftTime, gson.toJson(map), 0, firstAccount.getAddress());
            tomlOut.write("\t");
            // As in the did array, each entry is the PropertyAccount JSON wrapped again as a
            // quoted string. The status is 0 and the time is nftTime in every batch.
            tomlOut.write(gson.toJson(property.toJson()));
            tomlOut.write(",\n");
        }

        int secondBatchSize = 2000;
        print("create genesis property account " + secondBatchSize);
        for (int i = 1; i <= secondBatchSize; i++) {
            map.put("url", "file/c035f64340d328d04d7acfaabf115ce7.jpg");
            PropertyAccount property = new PropertyAccount(i + 1000, nftTime, gson.toJson(map), 0, firstAccount.getAddress());
            tomlOut.write("\t");
            tomlOut.write(gson.toJson(property.toJson()));
            tomlOut.write(",\n");
        }

        int thirdBatchSize = 3000;
        print("create genesis property account " + thirdBatchSize);
        for (int i = 1; i <= thirdBatchSize; i++) {
            map.put("url", "file/c0f215c44c483c1ed13bb39b05a61f4e.jpg");
            PropertyAccount property = new PropertyAccount(i + 3000, nftTime, gson.toJson(map), 0, firstAccount.getAddress());
            tomlOut.write("\t");
            tomlOut.write(gson.toJson(property.toJson()));
            tomlOut.write(",\n");
        }

        int fourthBatchSize = 4000;
        print("create genesis property account " + fourthBatchSize);
        for (int i = 1; i <= fourthBatchSize; i++) {
            map.put("url", "file/e8edc090f088934ce0d56ed1ff7988fe.jpg");
            PropertyAccount property = new PropertyAccount(i + 6000, nftTime, gson.toJson(map), 0, firstAccount.getAddress());
            tomlOut.write("\t");
            tomlOut.write(gson.toJson(property.toJson()));
            tomlOut.write(",\n");
        }
        tomlOut.write("]\n");

        splitLine();
        print("genesis contract code");
        // 创世合约jar包文件路径
        InputStream is = FileUtil.readFileAsStream(contractJarPath);
        // 去掉合约编码开头的标识
        String bin = Encoder.encodeDeployJar(is, TxVersion.convertTxVersion("3.1")).substring("fefffbcd".length());
        is.close();
        // The substring above drops as many leading characters as the marker literal has, without
        // checking what they are. The contract code and time go under [genesis.property], and
        // contract_time reuses the chain createTime, not nftTime.
        tomlOut.write("contract_code = ");
        tomlOut.write("\"" + bin + "\"\n");
        System.out.println(bin);
        tomlOut.write("contract_time = " + createTime);
        tomlOut.write("\n");
        // Closing flushes the buffered writers; before this point either file may be only partly
        // written.
        tomlOut.close();
        genesisFileOut.close();
    }

}
