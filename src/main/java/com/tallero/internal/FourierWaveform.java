/*
 * Builds a repeating price path from a Fourier series spec and keeps at most one live instance per
 * spec. getSharedInstance looks the spec up in a weakly held map and constructs a new waveform
 * only when no live one is found. The constructor samples the base plus the cosine and sine
 * harmonics once per sample step across one cycle, rounds each sample to whole ticks and keeps
 * only the samples where the tick value changes. The four public arrays run in parallel: entry k
 * holds a time offset and the mid, bid and ask prices that apply from that time.
 */
package com.tallero.internal;

import com.sydatro.math.DecimalValue;
import com.sydatro.util.StringUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class FourierWaveform
{
    /**
     * Keys are held weakly by the map and values through WeakReference, so a waveform that nothing
     * else holds can be collected; its cleared reference is then enqueued on refQueue.
     */
    private static final Map<FourierSeriesSpec, WeakReference<FourierWaveform>> refByName = new WeakHashMap<FourierSeriesSpec, WeakReference<FourierWaveform>>();
    private static final ReferenceQueue<FourierWaveform> refQueue = new ReferenceQueue<FourierWaveform>();

    public static FourierWaveform getSharedInstance(FourierSeriesSpec fss)
    {
        synchronized (refByName) {
            // A non-null poll means at least one waveform was collected since the last check; only
            // then is the queue drained and the map swept for cleared references, so the sweep
            // runs only after collections.
            if (refQueue.poll() != null) {
                // Empty queue.
                while (refQueue.poll() != null)
                    ;
                for (Iterator<Map.Entry<FourierSeriesSpec, WeakReference<FourierWaveform>>> it = refByName.entrySet().iterator(); it.hasNext(); ) {
                    if (it.next().getValue().get() == null)
                        it.remove();
                }
            }

            // Check the cache.
            WeakReference<FourierWaveform> ref = refByName.get(fss);
            if (ref != null) {
                FourierWaveform result = ref.get();
                if (result != null)
                    return result;  // Still alive and strongly reachable.
            }

            // Not in cache, so generate a new model.
            FourierWaveform fw = new FourierWaveform(fss);
            // Registering the reference with refQueue lets a later call notice that this waveform
            // was collected.
            refByName.put(fss, new WeakReference<FourierWaveform>(fw, refQueue));
            return fw;
        }
    }


    public final int[]          priceChangeTimes;
    public final DecimalValue[] midPrices;
    public final DecimalValue[] bidPrices;
    public final DecimalValue[] askPrices;

    private final long _creationTime = System.currentTimeMillis();

    // Call getSharedInstance() instead!
    public FourierWaveform(FourierSeriesSpec fss)
    {
        double tickSize       = Double.parseDouble(fss.getTick());
        double spreadInTicks  = Double.parseDouble(fss.getSpread()) / tickSize;
        // The half spread is rounded to whole ticks: tick 0.5 and spread 1.5 give 3 ticks, half of
        // that is 1.5, which rounds to 2, so the half spread is 1.0.
        DecimalValue halfSpread = new DecimalValue(Math.round(spreadInTicks / 2.0) * tickSize);
        double baseInTicks    = Double.parseDouble(fss.getBase()) / tickSize;

        double[] cosTerms   = parseDoubleList(fss.getCosines(), tickSize);
        double[] sinTerms   = parseDoubleList(fss.getSines(),   tickSize);
        // Samples in one cycle, truncated; for example, a cycle of 60000 with a sample time of
        // 1000 gives 60.
        int iterations = (int)((double)fss.getCycleTime() / fss.getSampleTime());

        long[] midTicks = new long[iterations];
        int cnt = 0;
        double termValue;
        for (int t = 0; t < iterations; t++) {
            termValue = baseInTicks;
            // Harmonic i+1 completes i+1 full periods over the iterations samples, so the path
            // repeats every cycle.
            for (int i = 0; i < cosTerms.length; i++)
                termValue += cosTerms[i] * Math.cos(2. * Math.PI / iterations * t * (i + 1));
            for (int i = 0; i < sinTerms.length; i++)
                termValue += sinTerms[i] * Math.sin(2. * Math.PI / iterations * t * (i + 1));
            midTicks[t] = Math.round(termValue);
            // The first pass only counts changes so the arrays can be sized exactly; for example,
            // ticks 4, 4, 5 give a count of 2.
            if (t == 0 || midTicks[t] != midTicks[t - 1])
                cnt++;  // Only add if the value has changed
        }

        priceChangeTimes  = new int[cnt];
        midPrices         = new DecimalValue[cnt];
        bidPrices         = new DecimalValue[cnt];
        askPrices         = new DecimalValue[cnt];
        cnt = 0;
        for (int t = 0; t < iterations; t++) {
            long mt = midTicks[t];
            // With ticks 4, 4, 5 the stored change times are 0 and twice the sample time.
            int mst = t * fss.getSampleTime();
            if (t == 0 || mt != midTicks[t - 1]) {  // Only add if the value has changed.
                priceChangeTimes[cnt] = mst;
                // The mid price is built from the tick string times the integer tick count, not
                // from the parsed double.
                midPrices[cnt] = new DecimalValue(fss.getTick()).multiply(mt);
                bidPrices[cnt] = midPrices[cnt].subtract(halfSpread);
                askPrices[cnt] = midPrices[cnt].add(halfSpread);
                cnt++;
            }
        }

        System.out.println(StringUtil.getUTCTimeOfDay(_creationTime) + ": created FourierWaveform containing " + priceChangeTimes.length + " sample points");
    }

    private static double[] parseDoubleList(String aStr, double divisor)
    {
        double[] result;

        // A missing list yields no terms.
        if (aStr == null) {
            result = new double[0];
        } else {
            // Each run of pipe, comma or whitespace characters splits, so adjacent separators act
            // as one.
            String[] items = aStr.trim().split("[|,\\s]+");
            result = new double[items.length];
            for (int i = 0; i < result.length; i++)
                result[i] = Double.parseDouble(items[i]) / divisor;
        }

        return result;
    }


    // Logs the age of the waveform when it is collected.
    @Override
    protected void finalize() throws Throwable {
        long now = System.currentTimeMillis();
        // Integer division truncates the age to whole minutes.
        int ageInMinutes = (int)((now - _creationTime) / 60000);

        System.out.println(StringUtil.getUTCTimeOfDay(now) + ": finalized FourierWaveform created " + ageInMinutes + " minutes ago");
        super.finalize();
    }
}
