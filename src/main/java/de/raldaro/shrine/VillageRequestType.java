package de.raldaro.shrine;

/**
 * Kind of a village request on offer (see VillageRequestOffer). The first commit names no kind, so
 * the constants come with the service that offers such requests.
 */
public enum VillageRequestType {
}
