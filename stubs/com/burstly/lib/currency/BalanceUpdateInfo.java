// Stand-in for the Burstly ad SDK, an ad service that is not rebuilt here.
package com.burstly.lib.currency;

public class BalanceUpdateInfo {
    private final int oldTotal;
    private final int newTotal;

    public BalanceUpdateInfo(int oldTotal, int newTotal) {
        this.oldTotal = oldTotal;
        this.newTotal = newTotal;
    }

    public int getOldTotal() {
        return oldTotal;
    }

    public int getNewTotal() {
        return newTotal;
    }
}
