/*
 * Requests repaints of one component in a loop on the calling thread until a subclass's
 * shouldRepaint check returns false.
 */
package com.mirivia.swingEx.repaint;

import java.awt.Component;

abstract public class RepaintLoop implements Runnable {

    private Component component;

    protected RepaintLoop(Component component) {
        this.component = component;
    }

    public void run() {
        while (shouldRepaint())
            component.repaint();
    }

    /**
     * Checked before each repaint, so returning false on the first call ends run without any
     * repaint request.
     */
    abstract protected boolean shouldRepaint();
}
