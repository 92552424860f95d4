package de.raldaro.party;

import java.util.UUID;

/**
 * Pairs a party with one member for expiry handling.
 */
record ExpiryTarget(UUID partyId, UUID memberId) {}
