package com.solritia.derbypro.core;

/**
 * The finish line timers the program can read.
 */
public enum FinishLine {
	THE_JUDGE, MICRO_WIZARD
}
