package com.jallelor.sdk.utils;

public class FpsCounter {
    private CircularQueue<Long> times;

    public FpsCounter(int lastNPings){
        times = new CircularQueue<>(lastNPings);
    }

    public synchronized void ping(){
        times.put(System.currentTimeMillis());
    }

    /**
     * Mean gap between consecutive pings, in seconds. Five pings 100 ms apart give 0.1 s, which is
     * 10 FPS.
     */
    private synchronized double getAverageElapsed(){
        long elapsed = 0, last = 0;
        int count = 0;
        for (Long time : times) {
            if (time == null) {
                continue;  // still filling the queue
            }
            // Zero marks that no earlier ping has been seen yet.
            if (last == 0){
                last = time;
                continue;
            }
            elapsed += (time - last);
            count++;
            last = time;
        }
        // With fewer than two pings, count is zero and the result is NaN.
        return ((double)elapsed / count) / 1e3;
    }

    // Based on the average of the last n times the FPS counter was pinged.
    public double getAverageFps(){
        return(1.0 / getAverageElapsed());
    }
}
