// Stands in for Capacitor's Android bridge (the host that loads a plug-in), which can't be had here.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** One call from the web app: its data, and the plug-in's answer, which the host reads. */
public class PluginCall {
    private final JSObject data;
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile String answer;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public void resolve(JSObject result) {
        answer(result.toString());
    }

    /** Resolves with no data. */
    public void success() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        answer("rejected: " + message);
    }

    private void answer(String text) {
        answer = text;
        answered.countDown();
    }

    /**
     * Waits up to the given seconds for the answer: the resolved JSON text, "rejected: " followed
     * by the message, or null when the plug-in has not answered.
     */
    public String awaitAnswer(long seconds) throws InterruptedException {
        answered.await(seconds, TimeUnit.SECONDS);
        return answer;
    }
}
