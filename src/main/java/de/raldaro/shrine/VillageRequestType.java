package de.raldaro.shrine;

/**
 * Kind of a village request on offer (see VillageRequestOffer). No kinds are defined yet; the
 * constants come with the service that offers such requests.
 */
public enum VillageRequestType {
}
