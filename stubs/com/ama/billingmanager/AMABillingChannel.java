// Stand-in for the billing hub SDK (com.ama.billingmanager), which no registry serves.
package com.ama.billingmanager;

/**
 * The store that answered a call; the stand-in is the only one.
 */
public enum AMABillingChannel {
    LOCAL
}
