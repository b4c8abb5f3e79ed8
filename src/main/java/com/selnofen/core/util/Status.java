package com.selnofen.core.util;

/**
 * States a Task goes through.
 */
public enum Status {
    Initialize,
    Pending,
    Running,
    FinishedSuccessfully,
    FinishedWithError
}
