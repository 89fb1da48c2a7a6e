/*
 * Keeps counters for each provider, keyed by provider name, updated without locks so that
 * concurrent requests can record at the same time. Successes and failures both go through
 * register. A name that has never been registered reads as 0 in every slot.
 */
package MITI.sf.servlet;

import MITI.sf.common.ServiceProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

import javax.servlet.http.HttpServletRequest;

public class ExecutionStatistics
{
    //per provider name: successful calls, failed calls, total milliseconds
    private ConcurrentHashMap<String, AtomicLongArray> counts = new ConcurrentHashMap<>();

    public void registerSuccessCall(
            ServiceProvider provider, HttpServletRequest request, long milliseconds)
    {
        register(provider, 0, milliseconds);
    }

    public void registerFailedCall(
            ServiceProvider provider, HttpServletRequest request, long milliseconds)
    {
        register(provider, 1, milliseconds);
    }

    private void register(ServiceProvider provider, int i, long milliseconds)
    {
        // computeIfAbsent creates the three-slot array only once per name, even when two threads
        // race, so no count is lost to a replaced array.
        AtomicLongArray c = counts.computeIfAbsent(
                        provider.getName(), k -> new AtomicLongArray(3));
        c.incrementAndGet(i);
        // Time is added for successes and failures alike. For example, a 5 ms success followed by
        // a 7 ms failure gives 1, 1 and 12. The two updates are separate, so a reader between them
        // can see the new count with the old total.
        c.addAndGet(2, milliseconds);
    }

    private long get(String name, int i)
    {
        AtomicLongArray c = counts.get(name);
        return c == null ? 0 : c.get(i);
    }

    public long getSuccessCalls(String name)
    {
        return get(name, 0);
    }

    public long getFailedCalls(String name)
    {
        return get(name, 1);
    }

    public long getTotalTime(String name)
    {
        return get(name, 2);
    }
}
