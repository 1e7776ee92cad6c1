/*
 * Stand-in for the Bosch mySpin server SDK, which no registry serves: the checked exception its
 * register and unregister calls declare.
 */
package com.bosch.myspin.serversdk;

public class MySpinException extends Exception {
}
