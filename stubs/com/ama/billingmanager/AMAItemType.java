// Stand-in for the billing hub SDK (com.ama.billingmanager), which no registry serves.
package com.ama.billingmanager;

/**
 * TYPE_ENTITLED_UNTIL_CONSUMED items are consumed after each purchase; TYPE_ENTITLED items stay owned.
 */
public enum AMAItemType {
    TYPE_ENTITLED_UNTIL_CONSUMED, TYPE_ENTITLED
}
