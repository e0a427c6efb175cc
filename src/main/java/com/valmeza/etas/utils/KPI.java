/*
 * Times one step at a time with the elapsed-realtime clock; start resets the step name and start
 * time, and end reports the milliseconds since then.
 */
package com.valmeza.etas.utils;

import android.os.SystemClock;

/**
 * 性能统计：start 开始计时，end 给出经过的时间
 */
public class KPI {

    private final String name;
    private String step = "";
    private long startTime;

    public KPI(String name) {
        this.name = name;
    }

    public void start(String step) {
        this.step = step;
        startTime = SystemClock.elapsedRealtime();
    }

    public String end() {
        return name + " " + step + " took " + (SystemClock.elapsedRealtime() - startTime) + " ms";
    }
}
