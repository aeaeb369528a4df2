/*
 * Contract that every payment channel implements. init binds it to an activity and supplies the
 * handler that later results go to, so init must come before buy and consume; onMessage feeds it
 * intents, and uninit releases it.
 */
package com.synoria.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

/**
 * A billing channel. Results go to the handler given to init: 1 launch the app, 2 error
 * ("key_string"), 3 bought and 4 billing successful (arg1 the product), 5 billing failed.
 */
public interface IBilling
{
    public void init(Activity activity, Handler resultHandler);

    /** Data for the channel, or its answer delivered to the activity. */
    public void onMessage(Intent data);

    public void buy(int productID);

    public void consume(int productID);

    public void uninit();
}
