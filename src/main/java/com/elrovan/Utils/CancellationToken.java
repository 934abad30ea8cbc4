/*
 * Holds a cancelled flag that any thread can poll and runs the registered listeners when cancel
 * first sets it; reset clears only the flag, so listeners stay registered and run again on the
 * next cancel.
 */
package com.elrovan.Utils;

import java.util.ArrayList;
import java.util.List;

public class CancellationToken {
    public CancellationToken()
    {
    }

    public CancellationToken(ICancelListener listener)
    {
        addListener(listener);
    }

    public synchronized void addListener(ICancelListener listener)
    {
        if(mListeners == null)
            mListeners = new ArrayList<ICancelListener>();
        mListeners.add(listener);
    }

    public synchronized void removeListener(ICancelListener listener)
    {
        if(mListeners != null)
            mListeners.remove(listener);
    }

    public boolean isCancelled()
    {
        return mIsCancelled;
    }

    public synchronized void cancel()
    {
        // A repeated cancel returns here, so the listeners run once per cancelled state.
        if(mIsCancelled)
            return;
        mIsCancelled = true;
        if(mListeners != null)
        {
            for (var v : mListeners) {
                try
                {
                    // An exception from a listener is dropped so that one failing listener cannot
                    // stop the rest from running.
                    v.onCancel();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    public void reset()
    {
        mIsCancelled = false;
    }

    private volatile boolean mIsCancelled = false;
    private List<ICancelListener> mListeners = null;
}
