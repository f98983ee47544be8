/*
 * Issues request numbers: a positive id given is kept, otherwise last plus one; after 5,
 * obtainId() yields 6.
 */
package net.belnetec.androidsdk.common;

public class RequestId
{
    private static int mLastRequestId = 0;

    public static int obtainId()
    {
        return obtainId(-1);
    }

    public static int obtainId(int rqId)
    {
        if (rqId <= 0)
            rqId = mLastRequestId + 1;
        return (mLastRequestId = rqId);
    }
}
