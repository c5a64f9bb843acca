/*
 * Callbacks each vanishing step handles: setup, teardown, countdown end, audio playback end with
 * its duration, recording end and echo end.
 */
package com.zalravan.hssb.student.standard.vanishing.state;

public interface VanishingState {


    public void Init();
    public void Destory();
    public void endTimeCounter();
    public void playerComplete(int duration);
    public void reocordComplete();
    public void echoComplete();


}
