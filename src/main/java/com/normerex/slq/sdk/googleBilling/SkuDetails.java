package com.normerex.slq.sdk.googleBilling;

public class SkuDetails {
}
