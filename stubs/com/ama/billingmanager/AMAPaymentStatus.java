// Stand-in for the billing hub SDK (com.ama.billingmanager), which no registry serves.
package com.ama.billingmanager;

public enum AMAPaymentStatus {
    PAYMENT_STATUS_SENT, PAYMENT_STATUS_SUCCEEDED, PAYMENT_STATUS_FAILED, PAYMENT_STATUS_UNDEFINED,
    PAYMENT_STATUS_CANCELED, PAYMENT_STATUS_INVALID_ITEM, PAYMENT_STATUS_ALREADY_ENTITLED
}
