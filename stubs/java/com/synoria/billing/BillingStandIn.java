/*
 * Stand-in for the billing services (Google Play billing, Alipay, UnionPay), which cannot be had
 * here. No payment can be made: buy answers "billing failed" (5). Only a test's own call to
 * answerPaidForTest makes it answer "bought" (3) and "billing successful" (4).
 */
package com.synoria.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class BillingStandIn implements IBilling
{
    private static boolean sAnswerPaid = false;

    private Handler mResultHandler = null;
    private Intent mData = null;
    private final Set<Integer> mBought = new HashSet<Integer>();

    /** For tests only. */
    public static void answerPaidForTest(boolean paid)
    {
        sAnswerPaid = paid;
    }

    public void init(Activity activity, Handler resultHandler)
    {
        mResultHandler = resultHandler;
    }

    public void onMessage(Intent data)
    {
        mData = data;
    }

    public void buy(int productID)
    {
        if (mResultHandler == null)
            return;
        if (sAnswerPaid)
        {
            mBought.add(productID);
            mResultHandler.sendMessage(mResultHandler.obtainMessage(3, productID, 0));
            mResultHandler.sendMessage(mResultHandler.obtainMessage(4, productID, 0));
        }
        else
            mResultHandler.sendMessage(mResultHandler.obtainMessage(5, productID, 0));
    }

    /** Consumes nothing that was not bought. */
    public void consume(int productID)
    {
        mBought.remove(productID);
    }

    public void uninit()
    {
        mResultHandler = null;
        mBought.clear();
    }
}
