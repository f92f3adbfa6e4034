/*
 * Runs one history query on a HistoryAgent and hands its results to a consumer page by page. run()
 * starts the query and blocks for up to QUERY_TIMEOUT ms for the agent's record count. It then
 * blocks up to that long again for the first page. The waits poll AtomicBoolean monitors that the
 * agent callbacks set and notify. Later pages come from requestHistory(), and each reply advances
 * mCurrentOffset. Construct the loader, call run(), then call requestHistory() until it returns 0,
 * and finally call endQuery().
 */
package com.galdetix.agent.historyagent;

import com.galdetix.director.device.HistoryAgent;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HistoryLoader
        implements Runnable, HistoryAgent.HistoryQueryListener, HistoryAgent.HistoryProducer
{

    /**
     * Milliseconds, compared with differences of System.currentTimeMillis(). Each of run()'s two
     * waits gets its own budget, so run() can block for about twice this long.
     */
    private static final int QUERY_TIMEOUT = 10000;

    private final HistoryAgent.HistoryConsumer mConsumer;

    private final AtomicBoolean mIsResultSetReady = new AtomicBoolean();
    private final AtomicBoolean mIsDataReady = new AtomicBoolean();
    /**
     * True while a page request is outstanding; requestHistory() uses it to refuse overlapping
     * requests.
     */
    private final AtomicBoolean mIsDataPending = new AtomicBoolean();
    private final AtomicBoolean mIsSuccess = new AtomicBoolean();
    private final AtomicBoolean mIsExpired = new AtomicBoolean();

    private final HistoryAgent mAgent;
    private String mCurrentQueryId = null;
    /**
     * Records received so far, which is also the offset of the next page.
     */
    private int mCurrentOffset = 0;
    private int mTotalRecords = 0;

    private final long mStartTime;
    private final long mEndTime;
    private final String mFqn;
    private final int[] mDeviceIds;
    private final String mCategory;
    private final String mSubCategory;
    private final String mType;
    private final String mSeverityFilter;
    private final int mDataPageSize;

    public HistoryLoader(HistoryAgent agent, HistoryAgent.HistoryConsumer consumer, String category, String subcategory, String severity, int pageSize) {
        super();
        mAgent = agent;
        mConsumer = consumer;
        mStartTime = 0;
        mEndTime = 0;
        mFqn = "";
        mDeviceIds = null;
        mCategory = category;
        mSubCategory = subcategory;
        mType = "";
        mSeverityFilter = severity;
        mDataPageSize = pageSize;

        // Registers for the agent's callbacks; each callback checks the query id and ignores
        // replies for any other query.
        agent.setOnHistoryQueryListener(this);
    }

    public HistoryLoader(HistoryAgent agent, HistoryAgent.HistoryConsumer consumer, long startTime, long endTime, String fqn, int deviceIds[], String category, String subcategory, String type, String severity, int pageSize) {
        super();
        mAgent = agent;
        mConsumer = consumer;
        mStartTime = startTime;
        mEndTime = endTime;
        mFqn = fqn;
        mDeviceIds = deviceIds;
        mCategory = category;
        mSubCategory = subcategory;
        mType = type;
        mSeverityFilter = severity;
        mDataPageSize = pageSize;

        agent.setOnHistoryQueryListener(this);

    }

    @Override
    public void endQuery ()
    {
        // The query is ended only while records remain unfetched, or when the total is still 0.
        // For example, with 25 records at offset 25, nothing is sent.
        if ((mCurrentQueryId != null) && ((mCurrentOffset < mTotalRecords) || (mTotalRecords == 0)))
        {
            mAgent.endQuery(mCurrentQueryId);
        }
    }

    public boolean isSuccess ()
    {
        return mIsSuccess.get();
    }

    @Override
    public void onDataReceived (String query_id, List<HistoryAgent.HistoryItem> result)
    {
        // Unlike onResultSetReady, this id match ignores case.
        if (query_id.equalsIgnoreCase(mCurrentQueryId))
        {
            // The offset advances by the number of records actually delivered, not by the page
            // size that was requested.
            mCurrentOffset += result.size();

            synchronized (mIsDataReady)
            {
                mIsSuccess.set(true);
                mIsDataReady.set(true);
                mIsDataReady.notifyAll();
            }
            mIsDataPending.set(false);
            if (mConsumer != null)
            {
                mConsumer.addHistory(result);
            }
        }
    }

    @Override
    public void onErrorReceived (String query_id, int error)
    {
        if (!query_id.equalsIgnoreCase(mCurrentQueryId))
        {
            return;
        }

        // Wakes a waiting run() without setting mIsSuccess.
        synchronized (mIsDataReady)
        {
            mIsDataReady.set(true);
            mIsDataReady.notifyAll();
        }

        // -2 marks an expired query
        if (error == -2)
        {
            mIsExpired.set(true);
        }

        mIsDataPending.set(false);
   }

    @Override
    public void onResultSetReady (String query_id, int count)
    {
        // run() holds this same monitor while it starts the query. A count sent from another
        // thread therefore waits until run() calls wait(), and by then it sees the new id.
        synchronized (mIsResultSetReady)
        {
            if (!query_id.equals(mCurrentQueryId))
            {
                return;
            }
            mTotalRecords = count;
            mIsResultSetReady.set(true);
            mIsResultSetReady.notifyAll();
        }
    }

    @Override
    public int requestHistory ()
    {
        if ((mCurrentQueryId != null) && (mCurrentOffset < mTotalRecords))
        {
            // The request is marked pending before the expiry check; a result of -1 means a page
            // is still on its way.
            if (mIsDataPending.getAndSet(true))
            {
                return -1;
            }

            if (mIsExpired.get())
            {
                return -2;
            }

            mAgent.getNextHistory(mCurrentQueryId, mCurrentOffset, mDataPageSize);

            // Returns the number of records this request should bring. For example, with a total
            // of 25, offset 20 and page size 10, the result is min(5, 10) = 5.
            return ((mTotalRecords - mCurrentOffset) < mDataPageSize) ? (mTotalRecords - mCurrentOffset) : mDataPageSize;
        }


        return 0;
    }

    @Override
    public void run ()
    {
        synchronized (mIsResultSetReady)
        {

            // Resets state so the loader can be run again. Once the count arrives,
            // requestHistory() returns -1 until run() ends.
            mIsSuccess.set(false);
            mIsResultSetReady.set(false);
            mIsDataPending.set(true);

            mCurrentQueryId = null;
            mCurrentOffset = 0;
            mTotalRecords = 0;

            long startTime = System.currentTimeMillis();
            long curTime = startTime;
            try
            {
                mCurrentQueryId = mAgent.beginHistoryQuery(mStartTime, mEndTime, mFqn, mDeviceIds, mCategory, mSubCategory, mType, mSeverityFilter);
            }
            catch (HistoryAgent.HistoryException e)
            {
                return;
            }

            while (!mIsResultSetReady.get() && ((curTime - startTime) < QUERY_TIMEOUT))
            {
                try
                {
                    // wait() releases the monitor so the callback can enter. The 10 ms timeout
                    // lets the loop recheck the deadline, and interrupts are ignored.
                    mIsResultSetReady.wait(10);
                }
                catch (InterruptedException e)
                {
                }
                curTime = System.currentTimeMillis();
            }
        }

        if (mIsResultSetReady.get())
        {
            if (mTotalRecords > 0)
            {
                synchronized (mIsDataReady)
                {
                    mIsDataReady.set(false);
                    long startTime = System.currentTimeMillis();
                    long curTime = startTime;
                    // The first page is requested while holding mIsDataReady. A reply from another
                    // thread therefore cannot notify before this thread starts waiting.
                    mAgent.getNextHistory(mCurrentQueryId, 0, mDataPageSize);
                    while (!mIsDataReady.get() && ((curTime - startTime) < QUERY_TIMEOUT))
                    {
                        try
                        {
                            mIsDataReady.wait(10);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        curTime = System.currentTimeMillis();
                    }
                }
            }else{
                // An empty result set counts as success, with nothing to fetch.
                mIsSuccess.set(true);
            }
        }

        // This is also cleared on timeout, so requestHistory() may then ask again from offset 0.
        mIsDataPending.set(false);

    }

}
