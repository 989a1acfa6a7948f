package de.solnolia.tornado64;

/**
 * A final class with no fields or methods of its own.
 */
public final class RdpCore$$ExternalSyntheticBackport0 {}
