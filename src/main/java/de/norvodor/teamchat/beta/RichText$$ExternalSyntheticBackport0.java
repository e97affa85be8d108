/*
 * Declares an empty final class with no members, state or behaviour.
 */
package de.norvodor.teamchat.beta;

public final class RichText$$ExternalSyntheticBackport0 {
}
