/*
 * Runner's execute has an empty body; subclasses can override it.
 */
package com.cmcm.gl.drawable;

public class Runner {
    public void execute() {
    }
}
