/*
 * Builds Transaction objects for calls on one deployed property contract. Each public method packs
 * a contract method name and its arguments, in the order of the builder calls, into an
 * InvokeDirectlyParams. It then hands that, with the stored contract address, to a BaseBusiness
 * helper: createTx for calls that change state, createTxParticipant when both an initiator and a
 * withholding account are given, and createQueryTx for reads. Several operations have three
 * overloads that share one contract method name: a single id, parallel arrays, or a start id with
 * a count. The only state is the contract address set at construction, and no argument values are
 * checked here.
 */
package com.pelralin.property.business;

import cn.dralatia.sdk.account.Account;
import cn.dralatia.sdk.common.utils.InvokeDirectlyParams;
import cn.dralatia.sdk.provider.ProviderManager;
import cn.dralatia.sdk.transaction.Transaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses inherit the protected logger and contractAddress together with every call builder
 * below.
 */
public class PropertyBusiness extends BaseBusiness {

    /**
     * 未发售
     */
    public static final int STATUS_UNPUBLISHED = 0;
    /**
     * 发售
     */
    public static final int STATUS_ONSALE = 1;
    /**
     * 锁定，不接受交易对参与方变更
     */
    public static final int STATUS_LOCK = 2;
    /**
     * 下架，不接受交易对参与方变更
     */
    public static final int STATUS_OUTSALE = 3;

    /**
     * 设置合约的角色
     */
    public static final int ROLE_EMIT = 1;
    /**
     * The status and role constants are plain ints; setPropertyStatus and grantPermission accept
     * any int, so this class never checks a value against them.
     */
    public static final int ROLE_APP = 2;

    /**
     * Static and created for PropertyBusiness, so a subclass that logs through it writes under
     * this class's logger name, not its own.
     */
    protected static final Logger logger = LogManager.getLogger(PropertyBusiness.class);

    /**
     * Every builder below sends to this one address; it is protected and not final, so a subclass
     * can point later calls at another contract.
     */
    protected String contractAddress;

    /**
     * The constructor does not check contractAddress; a null value would be passed on to each
     * transaction built later.
     */
    public PropertyBusiness(ProviderManager providerManager , String contractAddress){
        super(providerManager);
        this.contractAddress = contractAddress;
    }

    /**
     * 发行单个资产
     * @param id
     * @param owner
     * @param meta
     * @param accountAddress
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction emitProperty(long id, String owner, String meta , String accountAddress, Long gasPrice, Long gasLimit) {
        // Arguments are appended in the order id, owner, meta; reordering the builder calls
        // changes which contract parameter each value fills.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("emitProperty")
                .addlong(id)
                .addString(owner)
                .addString(meta)
                .build();
        // Unlike the other write calls, the emitProperty overloads give the signer as an address
        // string rather than an Account, so a different createTx overload is chosen.
        return createTx(invokeDirectlyParams, contractAddress, accountAddress, gasPrice, gasLimit);
    }

    /**
     * 发行多个资产
     * @param ids
     * @param owners
     * @param metas
     * @param accountAddress
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction emitProperty(long[] ids, String[] owners, String[] metas, String accountAddress, Long gasPrice, Long gasLimit) {
        // Each array is added together with its class, so the invocation carries array types
        // rather than single values; the three arrays are sent as given, and their lengths are not
        // compared first.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("emitProperty")
                .addObject(long[].class , ids)
                .addObject(String[].class , owners)
                .addObject(String[].class , metas)
                .build();
        return createTx(invokeDirectlyParams, contractAddress, accountAddress, gasPrice, gasLimit);
    }

    /**
     * Range form: it sends startID and count instead of an id array, so the payload does not grow
     * with count, and one owner and one meta go with the whole request. It takes seven arguments
     * against the single-id version's six, so Java never confuses the two.
     */
    public Transaction emitProperty(long startID, int count, String owner, String meta, String accountAddress, Long gasPrice, Long gasLimit) {
        // count goes out as a 32-bit int through addint, while startID stays a long.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("emitProperty")
                .addlong(startID)
                .addint(count)
                .addString(owner)
                .addString(meta)
                .build();
        return createTx(invokeDirectlyParams, contractAddress, accountAddress, gasPrice, gasLimit);
    }

    /**
     * 发售单个道具
     * @param id
     * @param price
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction publish(long id, String price,Account account, Long gasPrice, Long gasLimit){

        // The price is sent as a String exactly as given; nothing on this side parses it or checks
        // its format.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("publish")
                .addlong(id)
                .addString(price)
                .build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 发售多个道具
     * @param ids
     * @param prices
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction publish(long[]ids,String[]prices ,Account account, Long gasPrice, Long gasLimit){
        // ids and prices are sent as two separate arrays with their array classes; their lengths
        // are not compared before the call is built.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("publish")
                .addObject(long[].class,ids)
                .addObject(String[].class,prices)
                .build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }


    /**
     * Range form of publish: a single price string is sent with startID and count.
     */
    public Transaction publish(long startID, int count, String price, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("publish")
                .addlong(startID)
                .addint(count)
                .addString(price)
                .build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 设置单个资产的状态
     * @param id
     * @param status
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction setPropertyStatus(long id, int status, Account account, Long gasPrice, Long gasLimit){
        // status goes out as any int; STATUS_UNPUBLISHED through STATUS_OUTSALE (0 to 3) are the
        // values defined above, but nothing here rejects a value such as 7.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("setPropertyStatus")
                .addlong(id)
                .addint(status)
                .build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 设置多个资产的状态
     * @param ids
     * @param statuses
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction setPropertyStatus(long[] ids, int[] statuses, Account account, Long gasPrice, Long gasLimit){
        // statuses is added as int[], not Integer[], next to the long[] ids; neither array's
        // length is checked here.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("setPropertyStatus")
                .addObject(long[].class,ids)
                .addObject(int[].class,statuses)
                .build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * Range form: a single status value is sent with startID and count.
     */
    public Transaction setPropertyStatus(long startID, int count, int status, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("setPropertyStatus")
                .addlong(startID)
                .addint(count)
                .addint(status)
                .build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 查询单个资产状态
     * @param id
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction queryStatus(long id,Account account, Long gasPrice, Long gasLimit){
        // Reads go through createQueryTx instead of createTx; queryStatus, both ownerOf forms,
        // queryMeta, contractName and queryPermission all take this route.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("queryStatus")
                .addlong(id)
                .build();
        return createQueryTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 查询单个资产所属者
     * @param id
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction ownerOf(long id,Account account, Long gasPrice, Long gasLimit){
        // Only the id is sent, yet createQueryTx still needs the Account and gas values.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("ownerOf")
                .addlong(id)
                .build();
        return createQueryTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * Range overload of ownerOf: it uses the same contract method name and is told apart by the
     * extra int count.
     */
    public Transaction ownerOf(long startID, int count, Account account, Long gasPrice, Long gasLimit) {
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("ownerOf")
                .addlong(startID)
                .addint(count)
                .build();
        return createQueryTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 查询多个资产元数据
     * @param startID
     * @param count
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction queryMeta(long startID, int count, Account account, Long gasPrice, Long gasLimit) {
        // In this class queryMeta exists only in range form, with no single-id or array overload.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("queryMeta")
                .addlong(startID)
                .addint(count)
                .build();
        return createQueryTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 交易单个资产
     * @param from
     * @param to
     * @param id
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction transferFrom(String from,String to,long id ,Account account, Long gasPrice, Long gasLimit){
        // from is an argument separate from the signing account, so the contract, not this class,
        // decides whether account may move an item held by from.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("transferFrom")
                .addString(from)
                .addString(to)
                .addlong(id)
                .build();

        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 交易单个资产
     * @param from
     * @param to
     * @param id
     * @param initiatorAccount
     * @param withholdingAccount
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction transferFromParticipant(String from,String to,long id ,Account initiatorAccount, Account withholdingAccount,Long gasPrice, Long gasLimit){
        // Builds exactly the same transferFrom invocation as the single-item transferFrom; only
        // the transaction differs, because createTxParticipant takes both an initiator and a
        // withholding account.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("transferFrom")
                .addString(from)
                .addString(to)
                .addlong(id)
                .build();

        return createTxParticipant(invokeDirectlyParams, contractAddress, initiatorAccount,withholdingAccount, gasPrice, gasLimit);
    }

    /**
     * 交易多个资产
     * @param from
     * @param tos
     * @param ids
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction transferFrom(String from,String[] tos,long[] ids ,Account account, Long gasPrice, Long gasLimit){
        // One sender with separate tos and ids arrays; their lengths are not compared before
        // sending.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("transferFrom")
                .addString(from)
                .addObject(String[].class,tos)
                .addObject(long[].class,ids)
                .build();

        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 交易多个资产
     * @param from
     * @param tos
     * @param ids
     * @param initiatorAccount
     * @param withholdingAccount
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction transferFromParticipant(String from,String[] tos,long[] ids ,Account initiatorAccount, Account withholdingAccount,Long gasPrice, Long gasLimit){
        // Array counterpart of the participant transfer: it sends the same transferFrom payload as
        // the array transferFrom but uses a different transaction builder.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("transferFrom")
                .addString(from)
                .addObject(String[].class,tos)
                .addObject(long[].class,ids)
                .build();

        return createTxParticipant(invokeDirectlyParams, contractAddress, initiatorAccount, withholdingAccount, gasPrice, gasLimit);
    }


    /**
     * 设置权限
     * @param target
     * @param permissionType
     * @param grant
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction grantPermission(String target, int permissionType, boolean grant,Account account, Long gasPrice, Long gasLimit){
        // Arguments go in the order target, permissionType, grant; permissionType is not checked
        // against any constant here.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("grantPermission")
                .addString(target)
                .addint(permissionType)
                .addboolean(grant)
                .build();
        return createTx(invokeDirectlyParams,contractAddress,account,gasPrice,gasLimit);
    }

    public Transaction gift(String from, String to, long id ,Account account,int type ,Long gasPrice, Long gasLimit){
        // Sends from, to and id in the same order as the single transferFrom, but under the
        // contract method name gift.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("gift")
                .addString(from)
                .addString(to)
                .addlong(id)
                .build();
        return createTx(invokeDirectlyParams, contractAddress, account, gasPrice, gasLimit);
    }

    /**
     * 查询合约名
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction contractName(Account account, Long gasPrice, Long gasLimit) {
        // The contract method is called name and takes no arguments, so build() follows the
        // builder constructor directly.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("name").build();
        return createQueryTx(invokeDirectlyParams,contractAddress,account,gasPrice,gasLimit);
    }

    /**
     * 查询权限
     * @param target
     * @param account
     * @param gasPrice
     * @param gasLimit
     * @return
     */
    public Transaction queryPermission(String target ,Account account,Long gasPrice, Long gasLimit){
        // Read counterpart of grantPermission: it sends only target, with no permission type.
        InvokeDirectlyParams invokeDirectlyParams = new InvokeDirectlyParams.ParamBuilder("queryPermission")
                .addString(target)
                .build();
        return createQueryTx(invokeDirectlyParams,contractAddress,account,gasPrice,gasLimit);
    }

}
