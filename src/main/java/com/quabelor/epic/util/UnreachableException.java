package com.quabelor.epic.util;

/**
 * Signals that there is a logic error in an algorithm, and control cannot
 * reach this point.  Should just crash if it does.
 */
public class UnreachableException extends RuntimeException {
}
