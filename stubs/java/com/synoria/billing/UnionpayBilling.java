/*
 * Stand-in for UnionPay billing, which cannot be had here: it answers unpaid (see BillingStandIn).
 */
package com.synoria.billing;

public class UnionpayBilling extends BillingStandIn
{
}
