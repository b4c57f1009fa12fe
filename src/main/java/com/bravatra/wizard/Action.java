package com.bravatra.wizard;

/**
 * What a wizard button does.
 */
public interface Action {

    void performAction();
}
