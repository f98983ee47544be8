/*
 * Declares an empty final class with no fields or methods.
 */
package net.belnetec.androidsdk;

public final class Manifest {
}
