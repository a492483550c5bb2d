/*
 * Declares an empty class with no fields or methods.
 */
package net.mirevel.ecss.tcp;

public class TdTlvProProcess {

}
