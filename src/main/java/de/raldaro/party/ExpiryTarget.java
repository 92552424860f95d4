package de.raldaro.party;

import java.util.UUID;

/**
 * Pairs a party with one invitee for expiry handling.
 */
record ExpiryTarget(UUID partyId, UUID inviteeId) {}
