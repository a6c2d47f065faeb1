package com.seltavio.common.progress;

/**
 * Receives the progress of a long running task: a range of steps, a message for the step at hand
 * and one increment per completed step.
 */
public interface IProgressMeter {

    /**
     * Sets the range of steps and resets the progress to its start.
     *
     * @param pMinimum The value at the start of the task.
     * @param pMaximum The value once every step is done.
     */
    void initialize(int pMinimum, int pMaximum);

    /**
     * @param pMessage The message describing the step at hand.
     */
    void setMessage(String pMessage);

    /** Records one completed step. */
    void increment();
}
