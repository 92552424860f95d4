/*
 * Pending party invite holding the party, the inviter and the expiry time in milliseconds.
 */
package de.raldaro.party;

import java.util.UUID;

record PartyInvite(UUID partyId, UUID inviterId, long expiresAtMillis) {}
