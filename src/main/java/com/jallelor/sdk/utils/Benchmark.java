/*
 * Times one step in wall-clock milliseconds: start() records the time and returns this for
 * chaining, and stop() logs "name in N ms" and returns N.
 */
package com.jallelor.sdk.utils;

public class Benchmark {
    private final static String TAG = Benchmark.class.getSimpleName();

    private String name;
    private long startTime;

    public Benchmark(String name) {
        this.name = name;
    }

    public Benchmark start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public int stop() {
        int elapsed = (int)(System.currentTimeMillis() - startTime);
        Log.i(TAG, String.format("%s in %d ms", name, elapsed));
        return elapsed;
    }
}
