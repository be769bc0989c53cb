/*
 * Stand-in (stubs/) for the chain platform's client SDK: an account's balance.
 */
package cn.dralatia.sdk.response.account;

import java.math.BigInteger;

public class BalanceResponse {
    private final BigInteger balance;

    public BalanceResponse(BigInteger balance) {
        this.balance = balance;
    }

    public BigInteger getBalance() {
        return balance;
    }
}
