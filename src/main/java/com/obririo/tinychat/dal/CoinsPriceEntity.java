/*
 * Serializable pairing of a coin amount with its price, readable through public fields or getters.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;

public class CoinsPriceEntity implements Serializable {

    public int amount;
    public long price;

    public int getAmount() {
        return amount;
    }

    public long getPrice() {
        return price;
    }

}
