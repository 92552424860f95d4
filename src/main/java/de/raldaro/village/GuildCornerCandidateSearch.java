package de.raldaro.village;

/** Candidate search for a guild corner site inside a village. */
public final class GuildCornerCandidateSearch {
    private GuildCornerCandidateSearch() {}

    /** Horizontal box of a village structure that a guild corner must keep clear of. */
    public record StructureFootprint(int minX, int maxX, int minZ, int maxZ) {}
}
