// Stand-in for the Burstly ad SDK, an ad service that is not rebuilt here.
package com.burstly.lib.currency;

import com.burstly.lib.conveniencelayer.Burstly;
import com.burstly.lib.feature.currency.ICurrencyListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a balance per currency, changed only by the calls made on it.
 */
public class CurrencyManager {
    private final Map<String, Integer> balances = new HashMap<>();
    private final Map<String, Integer> checkedBalances = new HashMap<>();
    private final List<ICurrencyListener> listeners = new ArrayList<>();

    public void addCurrencyListener(ICurrencyListener listener) {
        listeners.add(listener);
    }

    public void removeAllCurrencyListeners() {
        listeners.clear();
    }

    public void decreaseBalance(int amount, String currency) {
        balances.merge(currency, -amount, Integer::sum);
    }

    /**
     * Tells the listeners each balance's total at the last check and now. Before init, or after the
     * activity is destroyed, the check fails and both totals are those of the last check.
     */
    public void checkForUpdate() {
        boolean canUpdate = Burstly.isInitialized();
        Map<String, BalanceUpdateInfo> update = new HashMap<>();
        for (Map.Entry<String, Integer> balance : balances.entrySet()) {
            int oldTotal = checkedBalances.getOrDefault(balance.getKey(), 0);
            update.put(balance.getKey(), new BalanceUpdateInfo(oldTotal, canUpdate ? balance.getValue() : oldTotal));
        }
        if (canUpdate) {
            checkedBalances.putAll(balances);
        }
        for (ICurrencyListener listener : new ArrayList<>(listeners)) {
            if (canUpdate) {
                listener.didUpdateBalance(update);
            } else {
                listener.didFailToUpdateBalance(update);
            }
        }
    }
}
