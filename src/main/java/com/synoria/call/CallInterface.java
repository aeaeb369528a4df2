/*
 * A client registers one listener for the status codes listed below and removes it with a call
 * that names no listener.
 */
package com.synoria.call;

/**
 * What the call service offers the navigator: it reports the call and speaker states.
 */
public interface CallInterface
{
    /** status: 1 call active, 2 hung up, 3 speaker on, 4 speaker off. */
    public interface RadioStatusChangeListener
    {
        public void onStatusChange(int status);
    }

    public void registStatusListener(RadioStatusChangeListener listener);

    public void unRegistStatusListener();
}
