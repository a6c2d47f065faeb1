package com.seltavio.common.progress;

/**
 * A progress meter that shows nothing, for callers that need a meter but no display.
 */
public class NoOpProgressMeter implements IProgressMeter {

    /**
     * Every call is ignored, so any range or order of calls is accepted.
     */
    @Override
    public void initialize(int pMinimum, int pMaximum) {
    }

    @Override
    public void setMessage(String pMessage) {
    }

    @Override
    public void increment() {
    }
}
