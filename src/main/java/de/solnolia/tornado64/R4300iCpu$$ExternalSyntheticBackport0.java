package de.solnolia.tornado64;

/**
 * Declares no members; it holds no state and offers no methods.
 */
public final class R4300iCpu$$ExternalSyntheticBackport0 {
}
