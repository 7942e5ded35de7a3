package com.obririo.tinychat.dal;

/**
 * A coin pack: the number of coins and its price as a long.
 */
public class CoinsPriceEntity {

    public int amount;
    public long price;

    public int getAmount() {
        return amount;
    }

    public long getPrice() {
        return price;
    }

}
