/*
 * Stand-in for Alipay billing, which cannot be had here: it answers unpaid (see BillingStandIn).
 */
package com.synoria.billing;

public class AlipayBilling extends BillingStandIn
{
}
