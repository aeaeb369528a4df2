/*
 * Stand-in for Google Play billing billing, which cannot be had here: it answers unpaid (see BillingStandIn).
 */
package com.synoria.billing;

public class GooglePlayBilling extends BillingStandIn
{
}
