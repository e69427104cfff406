/*
 * Declares a SerialPort class with no fields or methods.
 */
package com.solritia.commons.serial;

public class SerialPort {
}
