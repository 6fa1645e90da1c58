// Stand-in for the billing hub SDK (com.ama.billingmanager), which no registry serves.
package com.ama.billingmanager;

public enum AMARetrieveItemsStatus {
    SUCCEEDED
}
